/*
 * Builds a referral screen from the signed-in user's username, which serves directly as the
 * referral code. referralLink turns the code into a URL, and toQrBitmap draws that URL as a
 * 640x640 QR image. Both values are remembered against their input, so the link is rebuilt only
 * when the code changes and the bitmap only when the link changes. A null user or blank username
 * gives an empty link, which shows placeholders and disables sharing. The Share button passes the
 * link to shareReferral, which opens the system chooser.
 */
package com.zalvifen.v2ray

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Link
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.zalvifen.v2ray.api.UserInfo
import java.net.URLEncoder

private const val REFERRAL_DOMAIN = "https://www.vpn-referrals.example"

@Composable
fun ReferralScreen(info: UserInfo?, language: AppLanguage) {
    val context = LocalContext.current
    // A null info and a null username both give an empty code, and every fallback below follows
    // from that.
    val code = info?.username.orEmpty()
    val link = remember(code) { referralLink(code) }
    // The encode step fills 409,600 pixels, so remember keeps it out of each recomposition. A
    // blank link gives null instead of encoding empty text, and null selects the unavailable
    // message below.
    val qr = remember(link) { if (link.isBlank()) null else link.toQrBitmap() }
    SettingsPage {
        Surface(
            modifier = Modifier.fillMaxWidth(),
            shape = RoundedCornerShape(22.dp),
            color = MaterialTheme.colorScheme.primaryContainer
        ) {
            Column(modifier = Modifier.padding(22.dp), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    language.localized("Invite friends", "邀请好友", "邀請好友"),
                    style = MaterialTheme.typography.headlineSmall,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    language.localized("Share Wahoo VPN and earn rewards.", "分享 Wahoo VPN 并获得奖励。", "分享 Wahoo VPN 並獲得獎勵。"),
                    color = MaterialTheme.colorScheme.onPrimaryContainer.copy(alpha = 0.75f)
                )
                Spacer(Modifier.height(18.dp))
                Surface(shape = RoundedCornerShape(16.dp), color = MaterialTheme.colorScheme.surface) {
                    if (qr != null) {
                        Image(
                            bitmap = qr.asImageBitmap(),
                            contentDescription = null,
                            modifier = Modifier.padding(14.dp).size(190.dp)
                        )
                    } else {
                        Text(
                            language.localized("Referral code unavailable", "邀请码暂不可用", "邀請碼暫不可用"),
                            modifier = Modifier.padding(horizontal = 22.dp, vertical = 18.dp),
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
                Spacer(Modifier.height(16.dp))
                Surface(shape = RoundedCornerShape(14.dp), color = MaterialTheme.colorScheme.surface) {
                    // The dash stands in whenever there is no code, so the box is never shown
                    // empty.
                    Text(
                        code.ifBlank { "-" },
                        modifier = Modifier.padding(horizontal = 28.dp, vertical = 16.dp),
                        fontWeight = FontWeight.Bold,
                        style = MaterialTheme.typography.headlineMedium
                    )
                }
            }
        }
        Spacer(Modifier.height(16.dp))
        SettingsGroup {
            InfoRow(
                language.localized("Invite Link", "邀请链接", "邀請連結"),
                link.ifBlank { "-" },
                Icons.Default.Link,
                Color(0xFF3498DB)
            )
            InfoRow(
                language.localized("Friends Joined", "已邀请好友", "已邀請好友"),
                "0 / 25",
                Icons.Default.Person,
                Color(0xFF9B59B6)
            )
        }
        Spacer(Modifier.height(14.dp))
        // Sharing is enabled only for a non-blank link, and shareReferral also returns early on a
        // blank one.
        Button(
            onClick = { shareReferral(context, link, language) },
            modifier = Modifier.fillMaxWidth(),
            enabled = link.isNotBlank()
        ) {
            Icon(Icons.Default.Share, contentDescription = null, modifier = Modifier.size(18.dp))
            Spacer(Modifier.size(8.dp))
            Text(language.localized("Share", "分享", "分享"))
        }
    }
}

/**
 * URLEncoder uses form encoding, so "a b&c" becomes "a+b%26c" in the query. A blank code returns
 * an empty string, which the screen treats as having no link.
 */
private fun referralLink(code: String): String =
    if (code.isBlank()) "" else "$REFERRAL_DOMAIN/login?ref=${URLEncoder.encode(code, Charsets.UTF_8.name())}"

// Renders the string as a black-on-white QR code bitmap of size x size pixels.
private fun String.toQrBitmap(size: Int = 640): Bitmap {
    // The UTF-8 charset makes non-ASCII usernames encode as UTF-8 bytes. Level M error correction
    // trades some density for recoverability, and a margin of 1 keeps only a one-module quiet
    // zone, which leaves more of the bitmap for the code.
    val hints = mapOf(
        EncodeHintType.CHARACTER_SET to Charsets.UTF_8.name(),
        EncodeHintType.ERROR_CORRECTION to ErrorCorrectionLevel.M,
        EncodeHintType.MARGIN to 1
    )
    // Requesting size by size makes QRCodeWriter scale the modules up to those dimensions. Each
    // matrix cell then maps to exactly one bitmap pixel in the loop below.
    val matrix = QRCodeWriter().encode(this, BarcodeFormat.QR_CODE, size, size, hints)
    // The pixels are stored row-major, so pixel (x, y) sits at y*size+x. For example, x=3, y=2
    // lands at 1283.
    val pixels = IntArray(size * size)
    for (y in 0 until size) {
        for (x in 0 until size) {
            // A set matrix bit is a dark module and becomes opaque black ARGB. Any other bit
            // becomes opaque white.
            pixels[y * size + x] = if (matrix[x, y]) 0xFF000000.toInt() else 0xFFFFFFFF.toInt()
        }
    }
    // The stride equals size because the rows are packed with no gap between them.
    return Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).apply { setPixels(pixels, 0, size, 0, 0, size, size) }
}

private fun shareReferral(context: Context, link: String, language: AppLanguage) {
    if (link.isBlank()) return
    // ACTION_SEND with the text/plain type lets any app that accepts shared text receive the link.
    val intent = Intent(Intent.ACTION_SEND).apply {
        type = "text/plain"
        putExtra(Intent.EXTRA_TEXT, link)
    }
    // FLAG_ACTIVITY_NEW_TASK lets the start work even when context is not an Activity. runCatching
    // absorbs failures such as no app being able to handle the intent, so a tap then does nothing
    // instead of crashing.
    runCatching { context.startActivity(Intent.createChooser(intent, language.localized("Share Wahoo VPN", "分享 Wahoo VPN", "分享 Wahoo VPN")).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
}
