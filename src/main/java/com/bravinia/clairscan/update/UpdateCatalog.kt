/*
 * Catalog of releases for one package, with the latest release singled out.
 */
package com.bravinia.clairscan.update

data class UpdateCatalog(
    val packageName: String,
    val latest: UpdateRelease,
    val releases: List<UpdateRelease>,
)
