/*
 * Draws the photo at position index of items as a fixed 280 by 200 dp image with 12 dp rounded
 * corners, cropped to fill. Coil loads it asynchronously from the address Fmt.img builds from the
 * stored string and fades it in once loaded.
 */
package com.elnora.fslp.ui

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp

import coil.compose.AsyncImage
import coil.request.ImageRequest

@Composable
fun LazyItemScope.PhotoItemContent(
    items: List<String>,
    index: Int,
) {
    // index must lie within items, or the lookup throws.
    val url = items[index]
    val ctx = LocalContext.current
    AsyncImage(
        model = ImageRequest.Builder(ctx).data(Fmt.img(url)).crossfade(true).build(),
        contentDescription = "实拍图",
        modifier =
            Modifier
                .width(280.dp)
                .height(200.dp)
                .clip(RoundedCornerShape(12.dp)),
        contentScale = ContentScale.Crop,
    )
}
