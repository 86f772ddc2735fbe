/*
 * Declares the two values a data source exposes, the API service and a mutable list of students,
 * with defaults that return restDao and cacheBindStudents.
 */
package com.torsalix.publicfamily

import com.torsalix.publicfamily.api.ApiService

interface AppDataSource {
    val api: ApiService get() {
        return restDao
    }

    val students: MutableList<Student> get() {
        return cacheBindStudents
    }
}
