package ro.rensavex.app.ui.report

import android.Manifest
import android.content.pm.PackageManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import java.io.File
import ro.rensavex.app.ui.components.AppScreen
import ro.rensavex.app.ui.components.ErrorNote

/**
 * Opens the camera app on a new file in filesDir/photos/ (shared through the app's FileProvider)
 * and hands the file's path to [onCaptured] once a picture was taken. A cancelled capture deletes
 * the empty file and goes back.
 */
@Composable
fun CameraCaptureScreen(onCaptured: (String) -> Unit, onBack: () -> Unit) {
    val context = LocalContext.current
    // Saveable, so the path and the "already launched" flag survive the activity being recreated
    // while the camera app is in front.
    var photoPath by rememberSaveable { mutableStateOf<String?>(null) }
    var launched by rememberSaveable { mutableStateOf(false) }
    var denied by rememberSaveable { mutableStateOf(false) }

    val takePicture = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { saved ->
        val path = photoPath
        if (saved && path != null) {
            onCaptured(path)
        } else {
            path?.let { File(it).delete() }
            onBack()
        }
    }
    val openCamera = {
        val file = File(File(context.filesDir, "photos").apply { mkdirs() }, "IMG_${System.currentTimeMillis()}.jpg")
        photoPath = file.absolutePath
        takePicture.launch(FileProvider.getUriForFile(context, "ro.rensavex.app.fileprovider", file))
    }
    val requestCameraPermission = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) openCamera() else denied = true
    }

    LaunchedEffect(Unit) {
        if (launched) return@LaunchedEffect
        launched = true
        if (ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            openCamera()
        } else {
            requestCameraPermission.launch(Manifest.permission.CAMERA)
        }
    }

    AppScreen(title = "Fă o fotografie", onBack = onBack) {
        if (denied) {
            ErrorNote("Fără permisiunea pentru cameră nu putem face fotografii. Poți continua raportul și fără ele.")
        } else {
            Text("Se deschide camera…")
        }
    }
}
