/*
 * Pairs a mutable name with a mutable Boolean flag; Serializable.
 */
package com.galrito.model

import java.io.Serializable

class PlanPojo(var name: String, var flag: Boolean) : Serializable
