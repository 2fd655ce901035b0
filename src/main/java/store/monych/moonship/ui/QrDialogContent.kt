/*
 * Builds the body of a dialog that shows a QR bitmap, with a title, a hint to scan it on another
 * device, the image and a close button. The content is an invoke operator on ColumnScope, so the
 * caller must call it inside its own column.
 */
package store.monych.moonship.ui

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

internal class QrDialogContent(
    private val bmp: Bitmap,
    private val onDismiss: () -> Unit,
) {
    @Composable
    operator fun ColumnScope.invoke() {
        T("QR-код ключа", size = 16.sp, weight = FontWeight.ExtraBold)

        Spacer(Modifier.height(4.dp))

        T(
            "Отсканируйте его в Moonship на другом устройстве", size = 11.sp,
            weight = FontWeight.Medium, color = C.sub
        )

        Spacer(Modifier.height(12.dp))

        // The bitmap is converted for Compose on each recomposition. fillMaxWidth with
        // aspectRatio(1f) makes the height equal the column width, so the code stays square.
        Image(
            bitmap = bmp.asImageBitmap(), contentDescription = null,
            modifier = Modifier.fillMaxWidth().aspectRatio(1f)
                .clip(RoundedCornerShape(14.dp))
        )

        Spacer(Modifier.height(12.dp))

        SmallButton(text = "Закрыть", onClick = onDismiss)
    }
}
