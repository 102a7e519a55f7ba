/*
 * Lets a user attach media to a listing. The composable shows the current counts and buttons that
 * open the system multi-image picker, and the picked images are read into multipart parts and
 * uploaded through Store.api according to the button last pressed. All three kinds share one
 * picker, so each button sets the kind state before launching, and the result callback reads that
 * state. A busy flag disables the upload buttons while the coroutine runs and is cleared on every
 * exit. A separate button opens a capture page in the browser at a URL built from Store.baseUrl.
 */
package com.elnora.fslp.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.elnora.fslp.data.Store
import com.elnora.fslp.data.VrScanBody
import kotlinx.coroutines.launch
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Reads at most max URIs fully into memory and wraps each as a form part named "files". A URI
 * whose stream cannot be opened is dropped rather than failing the batch. The index counts
 * positions among the taken URIs, so with prefix "ph" and an unreadable second URI the names are
 * ph-0.jpg and ph-2.jpg.
 */
fun imageParts(
  ctx: Context,
  uris: List<Uri>,
  prefix: String,
  max: Int,
): List<MultipartBody.Part> =
  uris.take(max).mapIndexedNotNull { i, uri ->
    val bytes = ctx.contentResolver.openInputStream(uri)?.use { it.readBytes() } ?: return@mapIndexedNotNull null
    MultipartBody.Part.createFormData(
      "files",
      "$prefix-$i.jpg",
      bytes.toRequestBody("image/*".toMediaTypeOrNull()),
    )
  }

fun vrCaptureUrl(line: String, id: String, phone: String): String =
  "${Store.baseUrl.trimEnd('/')}/vr/capture.html?line=$line&id=$id&phone=$phone"

/**
 * The four known statuses map to fixed labels, and "uploading" shows the count even when it is 0.
 * For any other status, including null and "none", the label depends only on whether photos is
 * above zero.
 */
fun vrStatusLabel(status: String?, photos: Int = 0): String =
  when (status) {
    "ready" -> "VR 可漫游"
    "scanning" -> "VR 重建中"
    "failed" -> "VR 重建失败"
    "uploading" -> "已传 $photos 张环拍，待重建"
    else ->
      if (photos > 0) "已传 $photos 张环拍" else "未扫 VR"
  }

/** Photo, environment and VR upload actions for a listing. */
@Composable
fun ListingMediaActions(
  line: String,
  listingId: String,
  vrStatus: String = "none",
  vrCount: Int = 0,
  envCount: Int = 0,
  photoCount: Int = 0,
  onMsg: (String) -> Unit,
  onRefresh: () -> Unit,
) {
  val ctx = LocalContext.current
  val scope = rememberCoroutineScope()
  // Without a phone the composable returns before any state or launcher is remembered, so it
  // renders nothing.
  val phone = Store.phone ?: return
  var kind by remember { mutableStateOf(ListingMediaKind.PHOTO) }
  var busy by remember { mutableStateOf(false) }

  val picker =
    rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
      if (uris.isEmpty()) return@rememberLauncherForActivityResult
      busy = true
      scope.launch {
        try {
          when (kind) {
            ListingMediaKind.PHOTO -> {
              // Sends up to 9 images. If none of them can be read, no request is made.
              val parts = imageParts(ctx, uris, "ph", 9)
              if (parts.isEmpty()) {
                onMsg("读图失败")
                return@launch
              }
              val r = Store.api.uploadPhotos(Store.bearer(), line, listingId, phone, parts)
              onMsg(if (r.ok) "已上传 ${r.added} 张实拍图" else "上传失败：${r.error}")
            }
            ListingMediaKind.ENV -> {
              // The ENV button is hidden for this line, but this check still guards the path on
              // its own.
              if (line == "biz") {
                onMsg("商业房源暂不支持环境图")
                return@launch
              }
              val parts = imageParts(ctx, uris, "env", 9)
              if (parts.isEmpty()) {
                onMsg("读图失败")
                return@launch
              }
              val r = Store.api.uploadEnv(Store.bearer(), line, listingId, phone, parts)
              onMsg(if (r.ok) "已上传 ${r.added} 张环境图" else "上传失败：${r.error}")
            }
            ListingMediaKind.VR -> {
              // Sends up to 36 images. Fewer than 12 readable ones stops before any upload: for
              // example, 15 picked with 4 unreadable gives 11, which is refused.
              val parts = imageParts(ctx, uris, "vr", 36)
              if (parts.size < 12) {
                onMsg("VR 重建至少 12 张环拍（当前 ${parts.size} 张）")
                return@launch
              }
              // The upload counts as successful whenever error is null. The scan is then requested
              // as a second, separate call.
              val ok = Store.api.uploadVr(Store.bearer(), line, listingId, phone, parts)
              if (ok.error != null) {
                onMsg("VR 上传失败：${ok.error}")
                return@launch
              }
              val scan = Store.api.vrScan(Store.bearer(), VrScanBody(line, listingId, phone))
              onMsg(
                if (scan.ok) "已登记重建（${scan.photos} 张），稍后在详情页看漫游"
                else (scan.hint ?: scan.error ?: "重建未启动"),
              )
            }
          }
          // Runs only when a branch finishes normally. Early returns and exceptions both skip the
          // refresh.
          onRefresh()
        } catch (e: Exception) {
          // Any exception from reading the images or from the API calls is reported as a message
          // instead of propagating. A null message falls back to fixed text.
          onMsg("上传失败：${e.message ?: "网络异常"}")
        } finally {
          // Runs on every exit path, including early returns, so the buttons are always
          // re-enabled.
          busy = false
        }
      }
    }

  Column(
    verticalArrangement = Arrangement.spacedBy(6.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    Text(
      "实拍 $photoCount 张 · 环境 $envCount 张 · ${vrStatusLabel(vrStatus, vrCount)}",
      fontSize = 11.sp,
    )
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.Top,
    ) {
      OutlinedButton(
        onClick = {
          kind = ListingMediaKind.PHOTO
          picker.launch("image/*")
        },
        enabled = !busy,
      ) {
        Text("实拍图", fontSize = 12.sp)
      }
      if (line != "biz") {
        OutlinedButton(
          onClick = {
            kind = ListingMediaKind.ENV
            picker.launch("image/*")
          },
          enabled = !busy,
        ) {
          Text("环境图", fontSize = 12.sp)
        }
      }
    }
    Row(
      Modifier.fillMaxWidth(),
      horizontalArrangement = Arrangement.spacedBy(6.dp),
      verticalAlignment = Alignment.Top,
    ) {
      OutlinedButton(
        onClick = {
          kind = ListingMediaKind.VR
          picker.launch("image/*")
        },
        enabled = !busy,
      ) {
        // Only the VR button shows a progress label; the other upload buttons are simply disabled.
        Text(if (busy && kind == ListingMediaKind.VR) "上传中…" else "选图扫 VR", fontSize = 12.sp)
      }
      // This button is not gated on busy, so it stays usable during an upload.
      OutlinedButton(
        onClick = {
          ctx.startActivity(
            Intent(Intent.ACTION_VIEW, Uri.parse(vrCaptureUrl(line, listingId, phone))),
          )
        },
      ) {
        Text("浏览器扫描", fontSize = 12.sp)
      }
    }
    Text(
      "VR：绕房间连拍至少 12 张（重叠约 7 成），或用浏览器打开扫描相机。",
      fontSize = 11.sp,
    )
  }
}
