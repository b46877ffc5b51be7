/*
 * Declares a public class with no fields or methods of its own.
 */
package com.zenredor.util.legacy;

public class OldAlertDialogSelectedStateController {
}
