package com.intellij.docker.database

object DockerDatabaseTypes {
  
  /**
   * Keys are matched as substrings of the image name, so an image like "bitnami/postgresql:16"
   * maps to PostgreSQL; each builder turns a host and port into that engine's connection URL.
   */
  val DATABASE_TYPES: Map<String, DockerDatabaseType> = mapOf(
    "postgres" to DockerDatabaseType(
      name = "PostgreSQL",
      datasourceType = "postgresql",
      urlBuilder = { address, port -> "jdbc:postgresql://$address:$port/postgres" }
    ),
    "mysql" to DockerDatabaseType(
      name = "MySQL",
      datasourceType = "mysql.8",
      urlBuilder = { address, port -> "jdbc:mysql://$address:$port" }
    ),
    "mariadb" to DockerDatabaseType(
      name = "MariaDB",
      datasourceType = "mariadb",
      urlBuilder = { address, port -> "jdbc:mariadb://$address:$port" }
    ),
    "mongo" to DockerDatabaseType(
      name = "MongoDB",
      datasourceType = "mongo.4",
      urlBuilder = { address, port -> "mongodb://$address:$port" }
    ),
    "redis" to DockerDatabaseType(
      name = "Redis",
      datasourceType = "redis",
      urlBuilder = { address, port -> "jdbc:redis://$address:$port/0" }
    ),
    "clickhouse" to DockerDatabaseType(
      name = "ClickHouse",
      datasourceType = "clickhouse",
      urlBuilder = { address, port -> "jdbc:clickhouse://$address:$port" }
    ),
    "oracle" to DockerDatabaseType(
      name = "Oracle",
      datasourceType = "oracle.19",
      urlBuilder = { address, port -> "jdbc:oracle:thin:@//$address:$port/XE" }
    ),
    "sqlserver" to DockerDatabaseType(
      name = "Microsoft SQL Server",
      datasourceType = "sqlserver.ms",
      urlBuilder = { address, port -> "jdbc:sqlserver://$address:$port" }
    ),
    "cockroach" to DockerDatabaseType(
      name = "CockroachDB",
      datasourceType = "cockroach",
      urlBuilder = { address, port -> "jdbc:postgresql://$address:$port/defaultdb" }
    ),
    "cassandra" to DockerDatabaseType(
      name = "Apache Cassandra",
      datasourceType = "cassandra",
      urlBuilder = { address, port -> "jdbc:cassandra://$address:$port" }
    )
  )

  // The first key contained in the image name (case-insensitive) decides the type
  fun getDatabaseType(image: String?): DockerDatabaseType? {
    // A missing image name yields no type rather than matching anything.
    if (image == null) return null
    // Map iteration follows declaration order, so an image matching several keys (such as one
    // containing both "mongo" and "redis") resolves to the earlier entry; reordering entries
    // changes the result.
    return DATABASE_TYPES.entries.find { (key, _) -> 
      image.contains(key, ignoreCase = true) 
    }?.value
  }

  /**
   * True exactly when some key occurs in the image name.
   */
  fun isDatabaseImage(image: String?): Boolean = getDatabaseType(image) != null
}
