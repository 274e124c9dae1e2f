/*
 * Carries three mutable String fields; being Serializable, instances can be Java-serialized.
 */
package com.galrito.model

import java.io.Serializable

class InspirationPojo(var url: String, var post_title: String, var content: String) :
    Serializable
