/*
 * Maps a Docker image name to the database driver it runs, by finding the first table key that
 * occurs anywhere in the name. Each table entry also carries a template that turns a host address
 * and port into a connection URL.
 */
package com.intellij.docker.database

object DockerDatabaseTypes {
  
  val DATABASE_TYPES: Map<String, DockerDatabaseType> = mapOf(
    "postgres" to DockerDatabaseType(
      driverName = "PostgreSQL",
      driverId = "postgresql",
      urlTemplate = { address, port -> "jdbc:postgresql://$address:$port/postgres" }
    ),
    "mysql" to DockerDatabaseType(
      driverName = "MySQL",
      driverId = "mysql.8",
      urlTemplate = { address, port -> "jdbc:mysql://$address:$port" }
    ),
    "mariadb" to DockerDatabaseType(
      driverName = "MariaDB",
      driverId = "mariadb",
      urlTemplate = { address, port -> "jdbc:mariadb://$address:$port" }
    ),
    "mongo" to DockerDatabaseType(
      driverName = "MongoDB",
      driverId = "mongo.4",
      urlTemplate = { address, port -> "mongodb://$address:$port" }
    ),
    "redis" to DockerDatabaseType(
      driverName = "Redis",
      driverId = "redis",
      urlTemplate = { address, port -> "jdbc:redis://$address:$port/0" }
    ),
    "clickhouse" to DockerDatabaseType(
      driverName = "ClickHouse",
      driverId = "clickhouse",
      urlTemplate = { address, port -> "jdbc:clickhouse://$address:$port" }
    ),
    "oracle" to DockerDatabaseType(
      driverName = "Oracle",
      driverId = "oracle.19",
      urlTemplate = { address, port -> "jdbc:oracle:thin:@//$address:$port/XE" }
    ),
    "sqlserver" to DockerDatabaseType(
      driverName = "Microsoft SQL Server",
      driverId = "sqlserver.ms",
      urlTemplate = { address, port -> "jdbc:sqlserver://$address:$port" }
    ),
    "cockroach" to DockerDatabaseType(
      driverName = "CockroachDB",
      driverId = "cockroach",
      urlTemplate = { address, port -> "jdbc:postgresql://$address:$port/defaultdb" }
    ),
    "cassandra" to DockerDatabaseType(
      driverName = "Apache Cassandra",
      driverId = "cassandra",
      urlTemplate = { address, port -> "jdbc:cassandra://$address:$port" }
    )
  )

  // The first key contained in the image name (case-insensitive) decides the type
  fun getDatabaseType(image: String?): DockerDatabaseType? {
    // A missing image name has no type, which also makes isDatabaseImage false.
    if (image == null) return null
    // mapOf keeps insertion order, so keys are tried in the order declared above. A name
    // containing two keys, such as "postgres-redis", resolves to postgres. "mongo-express" also
    // matches mongo.
    return DATABASE_TYPES.entries.find { (key, _) -> 
      image.contains(key, ignoreCase = true) 
    }?.value
  }

  /**
   * True exactly when some key occurs in the name.
   */
  fun isDatabaseImage(image: String?): Boolean = getDatabaseType(image) != null
}
