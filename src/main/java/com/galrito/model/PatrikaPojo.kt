/*
 * Holds six mutable String fields, among them epub_file and bangla_month.
 */
package com.galrito.model

import java.io.Serializable

class PatrikaPojo(
    var title: String,
    var image: String,
    var content: String,
    var date: String,
    var epub_file: String,
    var bangla_month: String
) : Serializable
