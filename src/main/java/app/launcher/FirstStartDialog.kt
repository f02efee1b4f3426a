/*
 * Runs the launcher's first-start sheet: an intro reveal over a tinted backdrop, a terms prompt,
 * and a hand-off to a LoadingDialog once the model reports it is ready. The init block builds and
 * hides the views, adds the backdrop behind them, hides the status bar and starts observing
 * termsAccepted. The first global layout pass starts the timed reveal and wires the buttons.
 * Tapping the positive button either completes at once or shows a spinner until the observer sees
 * acceptance. Dismissal restores the status bar and slides the sheet and three tinted layers off
 * the bottom of the screen.
 */
package app.launcher

import android.content.Context
import android.os.Handler
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextPaint
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.Animation
import android.view.animation.TranslateAnimation
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.lifecycle.Observer
import dralalio.launcher.R
import dralalio.launcher.dialog.DialogContainer
import dralalio.launcher.dialog.SheetDialog
import dralalio.launcher.ui.HomeActivity
import dralalio.launcher.util.AnimUtils
import dralalio.launcher.util.AnimationEndListener
import dralalio.launcher.util.BackgroundTinter
import dralalio.launcher.util.TooltipHelper
import dralalio.launcher.util.UrlOpener
import com.airbnb.lottie.LottieAnimationView
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The class registers itself as both the layout listener and the system-UI listener, so `this` is
 * what init adds and onGlobalLayout and onDismiss remove.
 */
class FirstStartDialog(container: DialogContainer, model: FirstStartModel) : SheetDialog<FirstStartModel>(container, model), ViewTreeObserver.OnGlobalLayoutListener, View.OnSystemUiVisibilityChangeListener {
    override val layoutId = R.layout.first_start_dialog
    private val rootView: ViewGroup
    private val logoView: LottieAnimationView
    private val progressBar: ProgressBar
    private val termsContainer: View
    private val backgroundView: View
    private val positiveButton: TextView
    private val negativeButton: TextView
    private val uspText: TextView
    private val legalText: TextView
    private val homeActivity: HomeActivity

    private fun completeFirstStart() {
        // Throws IllegalStateException if the model is not ready; the click path and the
        // termsAccepted observer both reach this.
        check(model.isReadyToComplete())
        dialogContainer.dialogManager.show(LoadingDialog(dialogContainer, model), true)
        // Dismissal is posted to the Handler's looper so it runs after show() returns and the
        // loading dialog is already in place.
        Handler().post { dismiss() }
    }

    private fun showProgressBar() {
        launch {
            // The spinner appears only after the button's fade-out animator ends, so the two never
            // overlap on screen.
            awaitAnimator(AnimUtils.fadeOut(positiveButton))
            progressBar.visibility = View.VISIBLE
            AnimUtils.fadeIn(progressBar)
        }
    }

    override fun onDismiss() {
        super.onDismiss()
        // These restores come before the destroyed-activity check, so they happen even when the
        // exit animation is skipped.
        homeActivity.removeSystemUiVisibilityListener(this)
        homeActivity.setHideStatusBar(false)
        if (dialogContainer.activity.isDestroyed) return
        check(model.isReadyToComplete())

        val inflater = dialogContainer.activity.layoutInflater
        val midView = inflater.inflate(R.layout.first_start_background, containerView, false)
        val frontView = inflater.inflate(R.layout.first_start_background, containerView, false)
        BackgroundTinter.tint(ContextCompat.getColor(context, R.color.niagara_light_blue), midView)
        BackgroundTinter.tint(ContextCompat.getColor(context, R.color.niagara_mid_blue), frontView)
        // Both inserts use index 0, so midView ends up rearmost, then frontView, then the backdrop
        // that init placed at index 0.
        containerView.addView(frontView, 0)
        containerView.addView(midView, 0)

        // Each animation lasts 1500 ms. The root and backdrop start together, the front layer 100
        // ms later and the mid layer 200 ms later, so the last one finishes at 1700 ms.
        val rootAnim = createSlideAnimation(0, slideOut = true)
        val backAnim = createSlideAnimation(0, slideOut = true)
        val frontAnim = createSlideAnimation(100, slideOut = true)
        val midAnim = createSlideAnimation(200, slideOut = true)
        rootView.startAnimation(rootAnim)
        backgroundView.startAnimation(backAnim)
        frontView.startAnimation(frontAnim)
        midView.startAnimation(midAnim)
        // Each listener removes only its own view, and only once that view's slide has ended
        // off-screen.
        rootAnim.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                containerView.removeView(rootView)
            }
        })
        backAnim.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                containerView.removeView(backgroundView)
            }
        })
        frontAnim.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                containerView.removeView(frontView)
            }
        })
        midAnim.setAnimationListener(object : AnimationEndListener() {
            override fun onAnimationEnd(animation: Animation) {
                containerView.removeView(midView)
            }
        })
    }

    /**
     * The intro starts from onGlobalLayout, so there is nothing to do here.
     */
    override fun onShow() {}

    override fun onGlobalLayout() {
        // Global layout fires on every layout pass, so the listener unregisters first and the
        // intro and button wiring run once.
        rootView.viewTreeObserver.removeOnGlobalLayoutListener(this)
        launch {
            // Timeline: wait 600 ms, fade in the backdrop, show the sheet and play the logo to its
            // end, reveal the usp text, then after 400 ms the legal text, then after another 400
            // ms the positive button.
            delay(600)
            awaitAnimator(AnimUtils.fadeIn(backgroundView).withLayer())
            rootView.visibility = View.VISIBLE
            logoView.playAnimation()
            awaitLottie(logoView)
            AnimUtils.showView(uspText)
            delay(400)
            termsContainer.visibility = View.VISIBLE
            // INVISIBLE keeps the button's space in the layout but stops the newly shown terms
            // container from revealing it ahead of the legal text.
            positiveButton.visibility = View.INVISIBLE
            AnimUtils.showView(legalText)
            delay(400)
            positiveButton.visibility = View.VISIBLE
            AnimUtils.showView(positiveButton)
        }

        // The listener captures this flag, so only the first tap acknowledges; later taps return
        // at once.
        var clicked = false
        setupTermsText(rootView.findViewById(R.id.legal_text))
        positiveButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                if (clicked) return
                clicked = true
                model.acknowledge()
                // In demo mode, the spinner runs for 2000 ms and then completes, whatever
                // termsAccepted holds; completeFirstStart still checks that the model is ready.
                if (LauncherSettings.isDemoMode()) {
                    launch {
                        showProgressBar()
                        delay(2000)
                        completeFirstStart()
                    }
                } else if (model.termsAccepted.value == true) {
                    completeFirstStart()
                } else {
                    showProgressBar()
                }
            }
        })
        negativeButton.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                // Taps do nothing while the button is hidden or fully transparent.
                if (negativeButton.visibility == View.VISIBLE && negativeButton.alpha != 0f) {
                    TooltipHelper.show(context, v)
                }
            }
        })
    }


    private fun setupTermsText(textView: TextView) {
        val context = dialogContainer.context
        val privacyPolicySpan = PrivacyPolicySpan(context)
        val tosSpan = TermsOfServiceSpan(context)
        val privacyPolicy = context.getString(R.string.terms_privacy_policy)
        val tos = context.getString(R.string.terms_terms_of_service)
        // Each link phrase must occur in the formatted text, because indexOf returns -1 when it is
        // absent. Only its first occurrence gets the span.
        val terms = context.getString(R.string.terms_text, context.getString(R.string.terms_positive), privacyPolicy, tos)
        val tosIndex = terms.indexOf(tos)
        val ppIndex = terms.indexOf(privacyPolicy)
        val spannable = SpannableStringBuilder(terms)
        spannable.setSpan(privacyPolicySpan, ppIndex, ppIndex + privacyPolicy.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        spannable.setSpan(tosSpan, tosIndex, tosIndex + tos.length, Spanned.SPAN_INCLUSIVE_EXCLUSIVE)
        // Without LinkMovementMethod, taps on the spans would not reach their onClick.
        textView.movementMethod = LinkMovementMethod.getInstance()
        textView.setText(spannable, TextView.BufferType.SPANNABLE)
    }

    // Moves the view down by the container's height when slideOut is set, otherwise from above into place
    private fun createSlideAnimation(startOffset: Int, slideOut: Boolean): Animation {
        val containerHeight = containerView.height.toFloat()
        val fromX = 0f
        val fromY = if (slideOut) 0f else -containerHeight
        val toX = 0f
        val toY = if (slideOut) containerHeight else 0f
        return TranslateAnimation(fromX, toX, fromY, toY).apply {
            // Example: with a container height of 1920, a slide-out goes from y 0 to 1920 and
            // decelerates; a slide-in goes from -1920 to 0 and accelerates.
            interpolator = if (slideOut) AnimUtils.decelerateInterpolator() else AnimUtils.accelerateInterpolator()
            duration = 1500
            this.startOffset = startOffset.toLong()
        }
    }

    override fun onSystemUiVisibilityChange(visibility: Int) {
        // Infix `and` binds tighter than `==`, so this tests only the fullscreen bit. For example,
        // a visibility of 0 is not fullscreen, so the negative button is shown.
        val fullscreen = visibility and View.SYSTEM_UI_FLAG_FULLSCREEN == View.SYSTEM_UI_FLAG_FULLSCREEN
        if (!fullscreen) {
            AnimUtils.showViewLater(negativeButton)
        } else {
            AnimUtils.fadeOut(negativeButton)
        }
    }

    init {
        rootView = inflateBottomSheet()
        logoView = rootView.findViewById(R.id.logo)
        progressBar = rootView.findViewById(R.id.progress_bar)
        termsContainer = rootView.findViewById(R.id.terms_container)
        positiveButton = rootView.findViewById(R.id.button_positive)
        negativeButton = rootView.findViewById(R.id.button_negative)
        uspText = rootView.findViewById(R.id.usp_text)
        legalText = rootView.findViewById(R.id.legal_text)
        backgroundView = inflater.inflate(R.layout.first_start_background, containerView, false)
        // Throws ClassCastException if the dialog is hosted by any other activity.
        homeActivity = dialogContainer.activity as HomeActivity
        BackgroundTinter.tint(ContextCompat.getColor(context, R.color.niagara_dark_blue), backgroundView)
        rootView.viewTreeObserver.addOnGlobalLayoutListener(this)
        // The backdrop starts transparent and the sheet invisible, so nothing is seen until the
        // intro in onGlobalLayout fades them in.
        backgroundView.alpha = 0f
        rootView.visibility = View.INVISIBLE
        containerView.addView(backgroundView, 0)
        // Observing with the container as lifecycle owner completes the flow once acceptance
        // arrives while the model is ready, which ends the spinner path.
        model.termsAccepted.observe(container, object : Observer<Boolean> {
            override fun onChanged(accepted: Boolean) {
                if (accepted && model.isReadyToComplete()) {
                    completeFirstStart()
                }
            }
        })
        homeActivity.addSystemUiVisibilityListener(this)
        // The status bar stays hidden until onDismiss restores it.
        homeActivity.setHideStatusBar(true)
    }

    companion object {
        /**
         * Each span opens a fixed URL. updateDrawState does not call super, so the link shows only
         * the mid-blue colour and fake bold, not the default underline and link colour.
         */
        class PrivacyPolicySpan(private val context: Context) : ClickableSpan() {
            override fun onClick(widget: View) {
                UrlOpener.openUrl(context, "https://app.example/privacy")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(context, R.color.niagara_mid_blue)
                ds.isFakeBoldText = true
            }
        }

        class TermsOfServiceSpan(private val context: Context) : ClickableSpan() {
            override fun onClick(widget: View) {
                UrlOpener.openUrl(context, "https://app.example/tos")
            }

            override fun updateDrawState(ds: TextPaint) {
                ds.color = ContextCompat.getColor(context, R.color.niagara_mid_blue)
                ds.isFakeBoldText = true
            }
        }
    }
}
