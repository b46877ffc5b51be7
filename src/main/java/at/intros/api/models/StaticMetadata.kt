/*
 * Empty class with no properties or methods yet.
 */
package at.intros.api.models

class StaticMetadata {
}
