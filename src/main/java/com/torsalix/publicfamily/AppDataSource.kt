package com.torsalix.publicfamily

import com.torsalix.publicfamily.api.ApiService

interface AppDataSource {
    val api: ApiService get() {
        // Cast fails with ClassCastException unless the returned object implements ApiService.
        return PublicFamilyUtils.getRestDao2() as ApiService
    }

    val students: MutableList<Student> get() {
        return PublicFamilyUtils.getCacheBindStudents2()
    }
}
