/*
 * Extension helper returning a list with one index's element replaced.
 */
@file:JvmName("UserHelperKt")

package com.zenredor.v2.repository.parsers

fun <E> Iterable<E>.updated(index: Int, elem: E) = mapIndexed { i, existing -> if (i == index) elem else existing }
