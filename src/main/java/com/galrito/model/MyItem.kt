/*
 * Pairs a name with an Int image value; both fields are mutable.
 */
package com.galrito.model

import java.io.Serializable

class MyItem(var name: String, var image: Int) : Serializable
