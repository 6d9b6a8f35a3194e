package com.intellij.docker.database

import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertNull

/** G9: a container's image name picks the database type by substring, ignoring case, and builds its URL. */
class DockerDatabaseTypesTest {
  @Test
  fun `image names map to database types and their URLs`() {
    // The mixed-case "PostgreSQL" inside a registry path still matches.
    val postgres = DockerDatabaseTypes.getDatabaseType("docker.io/Bitnami/PostgreSQL:16")!!
    assertEquals("postgresql", postgres.driverId)
    assertEquals("jdbc:postgresql://localhost:5432/postgres", postgres.urlTemplate("localhost", 5432))
    assertEquals("MariaDB", DockerDatabaseTypes.getDatabaseType("mariadb:11")!!.driverName)
    // No known database name occurs in the image name, and a null name also gives no type.
    assertNull(DockerDatabaseTypes.getDatabaseType("localhost/busybox:latest"))
    assertNull(DockerDatabaseTypes.getDatabaseType(null))
  }
}
