/*
 * Hosts an online store in a WebView inside a Compose screen, and decides for each navigation URL
 * whether the WebView loads it or it is sent to another app. handleShoppingUrlAction asks
 * ShoppingWebPolicy to classify a URL, then opens payment, intent or contact links through Android
 * intents, loads an upgraded or fallback URL itself, or lets the WebView continue. ShoppingScreen
 * keeps the loading, progress, error and file-chooser state as MutableState holders. It passes
 * those same holders to ShoppingWebViewClient and ShoppingChromeClient, and its own UI reads them
 * to pick between a first-load overlay, a thin progress bar and a full-screen error card. It also
 * forwards lifecycle pause and resume to the WebView and destroys the WebView when the composable
 * leaves.
 */
package com.dorvefen.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebSettings
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.core.LinearEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Checkroom
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.DirectionsCar
import androidx.compose.material.icons.filled.Headphones
import androidx.compose.material.icons.filled.ShoppingBag
import androidx.compose.material.icons.filled.Smartphone
import androidx.compose.material.icons.filled.Watch
import androidx.compose.material.icons.filled.WifiOff
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.PathEffect
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.dorvefen.app.ui.theme.LocalDorvefenDarkTheme
import com.dorvefen.app.ui.theme.DorvefenRed
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.roundToInt
import kotlin.math.sin

/**
 * Handles a navigation URL according to [ShoppingWebPolicy]: payment, intent and contact
 * links are launched outside the WebView. Returns true when the WebView must not load the URL itself.
 */
internal fun Context.handleShoppingUrlAction(
    webView: WebView?,
    rawUrl: String?,
): Boolean {
    val context = this
    // Each branch below returns, so the result is true for every action except AllowInWebView, and
    // true means the WebView's own navigation is cancelled.
    val action = ShoppingWebPolicy.classifyNavigation(rawUrl)

    when (action) {
        ShoppingWebPolicy.UrlAction.Block -> {
            return true
        }

        is ShoppingWebPolicy.UrlAction.LoadUpgradedHttps -> {
            // The upgraded URL is loaded as a new navigation in the same WebView. The original one
            // is still cancelled by returning true. With a null webView nothing loads at all.
            webView?.loadUrl(action.httpsUrl)
            return true
        }

        is ShoppingWebPolicy.UrlAction.LaunchExternalPayment -> {
            try {
                // NEW_TASK is needed because this is a Context extension, and the receiver may not
                // be an Activity. BROWSABLE limits the match to activities that accept links
                // opened from a browser.
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(action.url)).apply {
                    addCategory(Intent.CATEGORY_BROWSABLE)
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (_: Exception) {
                // Any failure to start, such as no app handling the URL, ends in a toast rather
                // than a crash. The method still returns true, so the WebView never tries to
                // render the payment URL.
                Toast.makeText(
                    context,
                    "Payment app not found. You can choose another payment option at checkout.",
                    Toast.LENGTH_SHORT,
                ).show()
            }
            return true
        }

        is ShoppingWebPolicy.UrlAction.LaunchIntentUri -> {
            // Either half of the pair may be null: no launchable intent, no fallback URL, or both.
            val (intent, fallbackHttps) = ShoppingWebPolicy.parseSafeExternalIntent(action.rawUri)
            var launched = false
            if (intent != null) {
                try {
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    // Resolving first means an intent with no matching app falls through to the
                    // fallback below instead of throwing. An exception from resolving or starting
                    // leaves launched false in the same way.
                    if (context.packageManager.resolveActivity(intent, 0) != null) {
                        context.startActivity(intent)
                        launched = true
                    }
                } catch (_: Exception) {
                    launched = false
                }
            }
            // Fallback order: the external app first, then the fallback https URL in this WebView,
            // and only if neither exists a toast.
            if (!launched) {
                if (!fallbackHttps.isNullOrBlank()) {
                    webView?.loadUrl(fallbackHttps)
                } else {
                    Toast.makeText(
                        context,
                        "Selected payment app is not installed on this device.",
                        Toast.LENGTH_SHORT,
                    ).show()
                }
            }
            return true
        }

        is ShoppingWebPolicy.UrlAction.LaunchContact -> {
            val scheme = Uri.parse(action.url).scheme?.lowercase()
            // For example, "tel:123" opens the dialer with the number filled in but does not place
            // the call. Any other contact scheme, such as mailto, goes to ACTION_SENDTO.
            val dialAction = if (scheme == "tel") Intent.ACTION_DIAL else Intent.ACTION_SENDTO
            try {
                val intent = Intent(dialAction, Uri.parse(action.url)).apply {
                    addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                }
                context.startActivity(intent)
            } catch (_: Exception) {
                // Phone dialer or mail client unavailable.
            }
            return true
        }

        // This is the only branch that returns false, leaving the load to the WebView.
        ShoppingWebPolicy.UrlAction.AllowInWebView -> return false
    }
}

/**
 * In-app store shown in a WebView, with a first-load overlay, an error card and an exit button.
 */
@Composable
fun ShoppingScreen(
  storeUrl: String = "https://maplewood-market.example",
  onExitShopping: () -> Unit = {},
) {
  val context = LocalContext.current
  val lifecycleOwner = LocalLifecycleOwner.current
  val isDark = LocalDorvefenDarkTheme.current
  // The WebView is created inside the AndroidView factory. Keeping it in state lets the back
  // handler, the lifecycle observer and the retry buttons reach the same instance.
  val webView = remember { mutableStateOf<WebView?>(null) }
  // Starts true so the first-load overlay shows before any page callback has fired.
  val isLoading = remember { mutableStateOf(true) }
  val hasInitialLoaded = remember { mutableStateOf(false) }
  // A non-zero start keeps the overlay's bar from looking empty before the first progress report
  // arrives.
  val loadProgress = remember { mutableFloatStateOf(0.12f) }
  val hasError = remember { mutableStateOf(false) }
  // These default texts are shown unless the web client holders passed below overwrite them.
  val errorTitle = remember { mutableStateOf("Unable to Load Store") }
  val errorDescription = remember {
    mutableStateOf("Please check your internet connection and try again.")
  }
  // Holds the page's file-chooser callback until the picker activity returns. The launcher and
  // onDispose both clear it after answering.
  val pendingFileCallback = remember { mutableStateOf<ValueCallback<Array<Uri>>?>(null) }
  val fileChooserLauncher = rememberLauncherForActivityResult(
    contract = ActivityResultContracts.StartActivityForResult(),
  ) { result ->
    val callback = pendingFileCallback.value
    // Cleared before answering, so a later result cannot deliver into the same callback a second
    // time.
    pendingFileCallback.value = null
    if (callback == null) return@rememberLauncherForActivityResult
    // A non-OK result answers with null, which reports a cancelled pick to the page. A
    // multi-select result arrives as clipData, one Uri per item; a single pick arrives as
    // data.data. Anything else goes through the platform's parseResult.
    val uris = if (result.resultCode != android.app.Activity.RESULT_OK) {
      null
    } else {
      val data = result.data
      val clipData = data?.clipData
      if (clipData != null && clipData.itemCount > 0) {
        Array(clipData.itemCount) { index -> clipData.getItemAt(index).uri }
      } else {
        data?.data?.let { arrayOf(it) }
          ?: WebChromeClient.FileChooserParams.parseResult(result.resultCode, data)
      }
    }
    callback.onReceiveValue(uris)
  }

  // Back first walks the WebView history, clearing any error card so the previous page is visible.
  // Only with no history left does it leave the screen.
  BackHandler {
    val wv = webView.value
    when {
      wv != null && wv.canGoBack() -> {
        hasError.value = false
        wv.goBack()
      }

      else -> onExitShopping()
    }
  }

  // Keyed on the lifecycle owner, so a new owner removes the old observer and registers a fresh
  // one.
  DisposableEffect(lifecycleOwner) {
    val observer = LifecycleEventObserver { _, event ->
      when (event) {
        Lifecycle.Event.ON_RESUME -> webView.value?.onResume()
        Lifecycle.Event.ON_PAUSE -> {
          webView.value?.onPause()
          // Flushing on pause writes in-memory cookies to storage, so a login survives if the
          // process is killed while in the background. Any failure is swallowed by runCatching.
          runCatching { CookieManager.getInstance().flush() }
        }

        else -> Unit
      }
    }
    lifecycleOwner.lifecycle.addObserver(observer)
    // Teardown order: stop observing, answer any open chooser with null so the page is not left
    // waiting, then destroy the WebView and drop the reference so nothing later calls into a
    // destroyed view.
    onDispose {
      lifecycleOwner.lifecycle.removeObserver(observer)
      pendingFileCallback.value?.onReceiveValue(null)
      pendingFileCallback.value = null
      webView.value?.destroy()
      webView.value = null
    }
  }

  // Children stack in declaration order: WebView, progress bar, first-load overlay, error card,
  // then the exit button on top of all of them.
  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(Color(if (isDark) 0xFF0E1016 else 0xFFFCFAFB))
      .statusBarsPadding()
      .navigationBarsPadding()
      .imePadding()
      .testTag("shopping_screen"),
    contentAlignment = Alignment.TopStart,
  ) {
    // The factory runs once per view creation. update only re-points the state at the view Compose
    // currently holds.
    AndroidView(
      factory = { ctx ->
        WebView(ctx).apply {
          layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT,
          )
          val cookieManager = CookieManager.getInstance()
          cookieManager.setAcceptCookie(true)
          // Third-party cookies are enabled per WebView, which is why this call takes the view as
          // its argument.
          cookieManager.setAcceptThirdPartyCookies(this, true)
          settings.apply {
            javaScriptEnabled = true
            domStorageEnabled = true
            databaseEnabled = true
            useWideViewPort = true
            loadWithOverviewMode = true
            setSupportZoom(true)
            builtInZoomControls = true
            displayZoomControls = false
            javaScriptCanOpenWindowsAutomatically = true
            setSupportMultipleWindows(true)
            mediaPlaybackRequiresUserGesture = false
            // An https page may not pull in http resources.
            mixedContentMode = WebSettings.MIXED_CONTENT_NEVER_ALLOW

            // File and content URL access are all turned off, so pages cannot read local files
            // through the WebView.
            allowFileAccess = false
            allowContentAccess = false
            allowFileAccessFromFileURLs = false
            allowUniversalAccessFromFileURLs = false
            safeBrowsingEnabled = true
            cacheMode = WebSettings.LOAD_DEFAULT

            layoutAlgorithm = WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING
          }
          // Both clients get the same state holders the UI reads, so their writes drive
          // recomposition here. context is the composition's context, while ctx is the one the
          // factory was given.
          webViewClient = ShoppingWebViewClient(
            isLoading,
            hasError,
            loadProgress,
            hasInitialLoaded,
            context,
            errorTitle,
            errorDescription,
          )
          webChromeClient = ShoppingChromeClient(
            loadProgress,
            isLoading,
            hasInitialLoaded,
            hasError,
            ctx,
            context,
            fileChooserLauncher,
            pendingFileCallback,
          )
          // Published before loadUrl so the view is reachable as soon as the first callbacks run.
          webView.value = this
          loadUrl(storeUrl)
        }
      },
      modifier = Modifier
        .fillMaxSize()
        .testTag("shop_webview"),
      update = { wv ->
        if (webView.value != wv) webView.value = wv
      },
    )

    // ── beautiful tiny in-page progress bar for navigation ──
    if (hasInitialLoaded.value && isLoading.value && !hasError.value) {
      // Shown only after the first load has finished, during later navigations. The floor of 0.05
      // keeps a sliver visible when progress reports zero.
      LinearProgressIndicator(
        progress = { loadProgress.floatValue.coerceIn(0.05f, 1f) },
        modifier = Modifier
          .align(Alignment.TopCenter)
          .fillMaxWidth()
          .height(2.5.dp),
        color = DorvefenRed,
        trackColor = Color.Transparent,
      )
    }

    // ── beautiful orbital first-load overlay (shown only on first open) ──
    AnimatedVisibility(
      visible = !hasInitialLoaded.value && isLoading.value && !hasError.value,
      enter = fadeIn(),
      exit = fadeOut(),
    ) {
      // Because hasInitialLoaded only gates it off, this overlay appears while the first page
      // loads and not for later navigations.
      ShopOrbitLoadingOverlay(progress = loadProgress.floatValue, isDark = isDark)
    }

    // ── error / offline state ──
    if (hasError.value) {
      // The opaque background fills the screen and hides the WebView beneath while the error is
      // shown.
      Box(
        modifier = Modifier
          .fillMaxSize()
          .background(MaterialTheme.colorScheme.background)
          .padding(24.dp),
        contentAlignment = Alignment.Center,
      ) {
        Card(
          modifier = Modifier
            .fillMaxWidth()
            .widthIn(max = 420.dp),
          shape = RoundedCornerShape(22.dp),
          colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surface,
          ),
          elevation = CardDefaults.cardElevation(defaultElevation = 4.dp),
        ) {
          Column(
            modifier = Modifier.padding(24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
          ) {
            Box(
              modifier = Modifier
                .size(64.dp)
                .clip(CircleShape)
                .background(DorvefenRed.copy(alpha = 0.12f)),
              contentAlignment = Alignment.Center,
            ) {
              Icon(
                imageVector = Icons.Filled.WifiOff,
                contentDescription = "Connection error",
                modifier = Modifier.size(32.dp),
                tint = DorvefenRed,
              )
            }
            Spacer(Modifier.height(16.dp))
            Text(
              text = errorTitle.value,
              color = MaterialTheme.colorScheme.onSurface,
              fontSize = 18.sp,
              fontWeight = FontWeight.Bold,
              textAlign = TextAlign.Center,
            )
            Spacer(Modifier.height(8.dp))
            Text(
              text = errorDescription.value,
              color = MaterialTheme.colorScheme.onSurface.copy(alpha = 0.72f),
              fontSize = 13.sp,
              textAlign = TextAlign.Center,
              lineHeight = 19.sp,
            )
            Spacer(Modifier.height(22.dp))
            Row(
              modifier = Modifier.fillMaxWidth(),
              horizontalArrangement = Arrangement.spacedBy(10.dp),
              verticalAlignment = Alignment.Top,
            ) {
              // Clearing the error and setting loading before the call lets the right indicator
              // show at once. If the first load already happened, that is the thin bar rather than
              // the overlay. "Try Home" loads storeUrl, while "Retry" below reloads the current
              // page.
              OutlinedButton(
                onClick = {
                  hasError.value = false
                  isLoading.value = true
                  webView.value?.loadUrl(storeUrl)
                },
                modifier = Modifier
                  .weight(1f)
                  .heightIn(min = 48.dp)
                  .testTag("shop_home_retry_button"),
                shape = RoundedCornerShape(12.dp),
              ) {
                Text(
                  text = "Try Home",
                  maxLines = 2,
                  softWrap = true,
                  textAlign = TextAlign.Center,
                )
              }
              Button(
                onClick = {
                  hasError.value = false
                  isLoading.value = true
                  webView.value?.reload()
                },
                modifier = Modifier
                  .weight(1f)
                  .heightIn(min = 48.dp)
                  .testTag("shop_retry_button"),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(containerColor = DorvefenRed),
              ) {
                Text(
                  text = "Retry",
                  maxLines = 2,
                  softWrap = true,
                  textAlign = TextAlign.Center,
                )
              }
            }
          }
        }
      }
    }

    // The exit button is always on top and calls onExitShopping directly, skipping the WebView
    // history that back walks first.
    Surface(
      onClick = onExitShopping,
      modifier = Modifier
        .align(Alignment.TopCenter)
        .padding(top = 8.dp)
        .heightIn(min = 48.dp)
        .testTag("shop_exit_button"),
      shape = CircleShape,
      color = Color(if (isDark) 0xCC161822 else 0xEBFDFCFD),
      shadowElevation = 6.dp,
      border = BorderStroke(1.dp, DorvefenRed.copy(alpha = 0.35f)),
    ) {
      Row(
        modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
      ) {
        Icon(
          imageVector = Icons.Filled.Close,
          contentDescription = "Exit Shop",
          modifier = Modifier.size(18.dp),
          tint = DorvefenRed,
        )
        Spacer(Modifier.width(6.dp))
        Text(
          text = "Exit",
          color = if (isDark) Color.White else Color(0xFF1A141E),
          fontSize = 13.sp,
          fontWeight = FontWeight.Bold,
        )
      }
    }
  }
}

/* ═════════════════════════════════════════════════════════════
   🌟 RICH ORBITAL LOADING ANIMATION (compose-native)
   ═════════════════════════════════════════════════════════════ */

@Composable
private fun ShopOrbitLoadingOverlay(progress: Float, isDark: Boolean) {
  val transition = rememberInfiniteTransition(label = "shop_orbit")
  // One full turn every 5200 ms at constant speed, restarting from 0 at each turn.
  val orbitDeg by transition.animateFloat(
    initialValue = 0f,
    targetValue = 360f,
    animationSpec = infiniteRepeatable(
      animation = tween(durationMillis = 5200, easing = LinearEasing),
      repeatMode = RepeatMode.Restart,
    ),
    label = "orbit_deg",
  )
  // Swings between 0.94 and 1.07 and back, each way taking 1200 ms. On the 74 dp center circle
  // this spans about 69.6 dp to 79.2 dp.
  val pulseScale by transition.animateFloat(
    initialValue = 0.94f,
    targetValue = 1.07f,
    animationSpec = infiniteRepeatable(
      animation = tween(durationMillis = 1200),
      repeatMode = RepeatMode.Reverse,
    ),
    label = "pulse_scale",
  )

  val categories = remember {
    listOf(
      OrbitCategoryItem(Icons.Filled.Watch, "Watch", Color(0xFF7C4DFF)),
      OrbitCategoryItem(Icons.Filled.Headphones, "Buds", Color(0xFF00BFA5)),
      OrbitCategoryItem(Icons.Filled.DirectionsCar, "Car", Color(0xFFFF6D00)),
      OrbitCategoryItem(Icons.Filled.Smartphone, "Phone", Color(0xFF2979FF)),
      OrbitCategoryItem(Icons.Filled.Checkroom, "Style", Color(0xFFE91E63)),
      OrbitCategoryItem(Icons.Filled.ShoppingBag, "Deals", DorvefenRed),
    )
  }
  // With a 92 dp radius and 44 dp chips, a chip reaches 92 + 22 = 114 dp from the center. That
  // fits inside the 118 dp half-width of this 236 dp box.
  val ringBoxSize = 236.dp
  val orbitRadiusDp = 92.dp
  val density = LocalDensity.current
  // Converted to pixels once, because both Canvas drawing and the chip offsets work in pixels.
  val orbitRadiusPx = with(density) { orbitRadiusDp.toPx() }

  val bgBrush = if (isDark) {
    Brush.verticalGradient(listOf(Color(0xFF0D0F18), Color(0xFF171222)))
  } else {
    Brush.verticalGradient(listOf(Color(0xFFFFF8FA), Color(0xFFFCEFF3)))
  }

  Box(
    modifier = Modifier
      .fillMaxSize()
      .background(bgBrush)
      .testTag("shop_orbit_loader"),
    contentAlignment = Alignment.Center,
  ) {
    Column(
      modifier = Modifier.padding(24.dp),
      horizontalAlignment = Alignment.CenterHorizontally,
    ) {
      Box(
        modifier = Modifier.size(ringBoxSize),
        contentAlignment = Alignment.Center,
      ) {
        Canvas(modifier = Modifier.fillMaxSize()) {
          val center = Offset(size.width / 2f, size.height / 2f)
          // A dash of 12 px followed by a 10 px gap. The phase grows with the orbit angle, up to
          // 504 at 360 degrees, so the dashes appear to travel round the ring.
          drawCircle(
            color = DorvefenRed.copy(alpha = 0.22f),
            radius = orbitRadiusPx,
            center = center,
            style = Stroke(
              width = 3f,
              pathEffect = PathEffect.dashPathEffect(
                floatArrayOf(12f, 10f),
                orbitDeg * 1.4f,
              ),
            ),
          )
          // The inner ring sits at 0.62 of the orbit radius, about 57 dp, and does not animate.
          drawCircle(
            color = DorvefenRed.copy(alpha = 0.12f),
            radius = orbitRadiusPx * 0.62f,
            center = center,
            style = Stroke(width = 2f),
          )
        }

        Box(
          modifier = Modifier
            .size((74 * pulseScale).dp)
            .clip(CircleShape)
            .background(
              Brush.linearGradient(listOf(DorvefenRed, Color(0xFFFF5252))),
            ),
          contentAlignment = Alignment.Center,
        ) {
          Icon(
            imageVector = Icons.Filled.ShoppingBag,
            contentDescription = "Maplewood Market",
            modifier = Modifier.size(34.dp),
            tint = Color.White,
          )
        }

        categories.forEachIndexed { index, item ->
          // Evenly spaced positions on the ring, rotated by the animated angle
          val angle = (orbitDeg + index * (360f / categories.size)) * PI / 180.0
          val x = (cos(angle) * orbitRadiusPx).roundToInt()
          val y = (sin(angle) * orbitRadiusPx).roundToInt()
          // The offsets are applied to a chip already centered by the parent Box, so (x, y) is its
          // displacement from the ring's center.
          Surface(
            modifier = Modifier
              .offset { IntOffset(x, y) }
              .size(44.dp),
            shape = CircleShape,
            color = if (isDark) Color(0xFF1D2030) else Color.White,
            shadowElevation = 5.dp,
            border = BorderStroke(1.5.dp, item.accent.copy(alpha = 0.55f)),
          ) {
            Box(contentAlignment = Alignment.Center) {
              Icon(
                imageVector = item.icon,
                contentDescription = item.label,
                modifier = Modifier.size(21.dp),
                tint = item.accent,
              )
            }
          }
        }
      }

      Spacer(Modifier.height(22.dp))
      Text(
        text = "Opening Maplewood Market…",
        color = MaterialTheme.colorScheme.onBackground,
        fontSize = 18.sp,
        fontWeight = FontWeight.ExtraBold,
      )
      Spacer(Modifier.height(6.dp))
      Text(
        text = "Watches • Earbuds • Auto • Phones • Fashion",
        color = DorvefenRed,
        fontSize = 12.sp,
        fontWeight = FontWeight.Medium,
        textAlign = TextAlign.Center,
      )
      Spacer(Modifier.height(14.dp))
      // The floor of 0.08 keeps part of the bar filled even before any progress is reported.
      LinearProgressIndicator(
        progress = { progress.coerceIn(0.08f, 1f) },
        modifier = Modifier
          .width(200.dp)
          .height(5.dp)
          .clip(CircleShape),
        color = DorvefenRed,
        trackColor = DorvefenRed.copy(alpha = 0.16f),
      )
    }
  }
}
