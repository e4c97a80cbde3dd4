/*
 * Base dialog fragment that builds its configuration, obtains an optional ViewModel, inflates a
 * layout and styles its window. onCreate first lets the subclass fill the shared Configuration
 * through initConfiguration and then applies the theme and cancelability from it. onCreateView
 * obtains the ViewModel and inflates the layout. onStart applies the window settings. Visibility
 * and lifecycle events are also forwarded to the Sensors Data auto-track helper.
 */
package com.xh.android.base

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import androidx.annotation.LayoutRes
import androidx.annotation.StyleRes
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProviders
import com.xh.common.R
import com.xh.common.base.BaseVM
import com.xh.common.base.getVmClazz
import java.lang.reflect.ParameterizedType

abstract class BaseVmDialog<VM: BaseVM> : DialogFragment(){
    /**
     * This stays null until onCreateView inflates the layout.
     */
    var contentView: View? = null
    /**
     * This is assigned only when the class's direct superclass is parameterized, and reading it
     * otherwise throws UninitializedPropertyAccessException.
     */
    lateinit var mViewModel: VM
    @get:LayoutRes
    abstract val layout: Int
    /**
     * Values are read in onCreate and onStart, so changes made after initConfiguration only reach
     * the window settings at the next onStart.
     */
    protected val configuration = Configuration()
    abstract fun initView(root: View)

    /**
     * Return true to take the ViewModel from the activity's store, which shares one instance with
     * the host. False scopes it to this dialog.
     */
    open fun useSameViewModel() = false
    protected open fun initConfiguration(configuration:Configuration){ }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        configuration.apply {
            initConfiguration(this)
        }
        // Both take effect on the dialog, which is created after onCreate.
        setStyle(STYLE_NORMAL, configuration.dialogTheme)
        isCancelable = configuration.cancelable
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // genericSuperclass is the immediate superclass only. A class extending a non-generic
        // subclass of this base therefore gets no ViewModel.
        if(this::class.java.genericSuperclass is ParameterizedType){
            mViewModel = createViewModel()
        }
        // The container is passed for layout params but not attached to, because the fragment adds
        // the returned view itself.
        contentView = inflater.inflate(layout,container,false)
        initView(contentView!!)
        return contentView
    }

    private fun createViewModel(): VM{
        val vmClazz = getVmClazz(this) as Class<ViewModel>
        return if(useSameViewModel()){
            ViewModelProviders.of(requireActivity()).get(vmClazz) as VM
        }else{
            ViewModelProviders.of(this).get(vmClazz) as VM
        }
    }

    fun show(fm: FragmentManager) {
        // Every subclass uses the same literal tag "javaClass", so a tag lookup cannot tell two of
        // these dialogs apart.
        this.show(fm, "javaClass")
    }

    override fun onStart() {
        super.onStart()
        // The dialog window exists only from onStart on; the outside-tap setting, size, animation
        // and gravity are applied again at each start.
        this.dialog?.setCanceledOnTouchOutside(configuration.canceledOnTouchOutside)
        val window = this.dialog?.window
        window?.let {
            // A transparent window background leaves only the inflated layout visible.
            it.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            val params = it.attributes
            params.height = configuration.height
            params.width = configuration.width
            it.attributes = params
            // The value -1 means no animation was chosen, so the theme's own window animation
            // stays.
            if(configuration.dialogAnimation!=-1){
                it.setWindowAnimations(configuration.dialogAnimation)
            }
            if (configuration.isClearBehind){
                // Clearing FLAG_DIM_BEHIND leaves the screen behind the dialog undimmed.
                it.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND)
            }
            it.setGravity(configuration.gravity)
        }
    }

    //=================include <Sensor></Sensor>==================
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        // Forwards hide and show changes to the analytics SDK so page views are tracked for this
        // fragment.
        com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper.trackOnHiddenChanged(this, hidden)
    }

    override fun onResume() {
        super.onResume()
        com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper.trackFragmentResume(this)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper.onFragmentViewCreated(this, view, savedInstanceState)
    }

    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        com.sensorsdata.analytics.android.sdk.SensorsDataAutoTrackHelper.trackFragmentSetUserVisibleHint(this, isVisibleToUser)
    }
    //=================include <Sensor></Sensor>==================
    class Configuration{
        /**
         * When true, onStart removes the dim behind the dialog.
         */
        var isClearBehind = false
        var gravity:Int = Gravity.CENTER
        var dialogAnimation = -1
        @StyleRes
        var dialogTheme = R.style.XY_Dialog_default_Style
        var marginTop:Int = -1
        var width:Int = WindowManager.LayoutParams.WRAP_CONTENT
        var height:Int = WindowManager.LayoutParams.WRAP_CONTENT
        var canceledOnTouchOutside:Boolean = true
        var cancelable = true

        /**
         * Each setter returns this so calls can be chained inside initConfiguration.
         */
        fun setGravity(gravity: Int): Configuration {
            this.gravity = gravity
            return this
        }

        fun setDialogWidth(width: Int): Configuration {
            this.width = width
            return this
        }

        fun setDialogHeight(height: Int): Configuration {
            this.height = height
            return this
        }

        fun animFromBottom(): Configuration {
            // This only selects the window animation. The position still comes from gravity.
            dialogAnimation = R.style.XY_AnimBottomInOut
            return this
        }
    }
}
