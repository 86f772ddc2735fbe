package com.torsalix.publicfamily

import com.torsalix.publicfamily.api.ApiService

interface AppDataSource {
    fun getApi(): ApiService {
        // Cast fails with ClassCastException unless the returned object implements ApiService.
        return PublicFamilyUtils.getRestDao2() as ApiService
    }

    fun getStudents(): List<Student> {
        return PublicFamilyUtils.getCacheBindStudents2()
    }
}
