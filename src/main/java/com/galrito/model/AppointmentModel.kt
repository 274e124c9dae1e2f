/*
 * Holds one appointment as mutable strings; being a data class, instances compare by value.
 */
package com.galrito.model

import java.io.Serializable

data class AppointmentModel(
    var age: String, var created_at: String, var email: String,
    var gender: String, var id: String, var name: String,
    var phone: String, var reason: String, var user_id: String
) : Serializable
