/*
 * Tests the refresh-list base classes: LayoutManagerCompat on a grid, and pull-to-refresh in
 * BaseRefreshAbsListActivity and BaseRefreshAbsListFragment. Both hosts use the same
 * ListPresenter, which records in asked every page it is asked for. pull drives a real
 * SwipeRefreshLayout gesture and then draws frames by hand so the spinner's animation-end listener
 * fires. assertPulled then checks the pages asked for, the rows shown and that refreshing has
 * stopped.
 */
package com.xh.android.refresh

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ListView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.xh.android.base.BasePresenter
import com.xh.android.refresh.compat.LayoutManagerCompat
import com.xh.android.refresh.presenter.BaseRefreshListPresenter
import com.xh.android.refresh.view.BaseRefreshListView
import com.xh.common.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class RefreshListTest {

    /** Answers a pull with two rows and any later page with none. */
    class ListPresenter : BaseRefreshListPresenter<BaseRefreshListView<String>>() {
        /**
         * Pages are recorded in call order, and a pull is recorded as page 1.
         */
        val asked = mutableListOf<Int>()
        override fun onRefresh() {
            asked += 1
            // Two rows are few enough that the list's end is reached, which is what leads to the
            // page 2 request assertPulled expects.
            mView.refreshComplete(listOf("a", "b"))
        }

        override fun onRefresh(page: Int) {
            asked += page
            // assertPulled expects asked to stop at [1, 2], so this empty page must not trigger a
            // further request.
            mView.refreshComplete(emptyList())
        }
    }

    /**
     * The presenter is kept in a field so the test can read asked. initPresenter hands that same
     * instance to the base class.
     */
    class ListActivity : BaseRefreshAbsListActivity<BaseRefreshListView<String>, ListPresenter, String>() {
        val listPresenter = ListPresenter()
        /**
         * The layout must contain the refreshLayout and listView ids that the tests look up.
         */
        override fun getLayoutResId() = R.layout.activity_refresh_list
        override fun initPresenter(): BasePresenter<*> = listPresenter
        override fun createAdapter() = ArrayAdapter<String>(this, android.R.layout.simple_list_item_1)
    }

    class ListFragment : BaseRefreshAbsListFragment<BaseRefreshListView<String>, ListPresenter, String>() {
        val listPresenter = ListPresenter()
        override fun layoutId() = R.layout.activity_refresh_list
        override fun initPresenter(): BasePresenter<*> = listPresenter
        /**
         * The fragment is added without arguments, so there is nothing to read.
         */
        override fun getBundleData() {}
        override fun createAdapter() = ArrayAdapter<String>(requireContext(), android.R.layout.simple_list_item_1)
    }

    /**
     * Drags a finger down the list, then draws its children at the clock's time while the spinner
     * settles: the host draws no frames, and only real view animations tell the spinner's listener
     * that they ended.
     */
    private fun pull(layout: SwipeRefreshLayout) {
        // Real view animations are switched on only for this pull. The finally block restores the
        // default so other tests are unaffected.
        ShadowView.setUseRealViewAnimations(true)
        try {
            // All events share one timestamp. Only the positions change.
            val t = SystemClock.uptimeMillis()
            val x = layout.width / 2f
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 5f, 0))
            // Twenty moves from y 40 to 800 make a drag long enough for the release to count as a
            // pull.
            for (y in 40..800 step 40) {
                layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, x, y.toFloat(), 0))
            }
            layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, 800f, 0))
            // The canvas matches the laid-out size. Bitmap.createBitmap throws if width or height
            // is 0, so the layout must already be measured.
            val canvas = Canvas(Bitmap.createBitmap(layout.width, layout.height, Bitmap.Config.ARGB_8888))
            // drawChild is protected in ViewGroup, so it is reached by reflection. Its
            // drawing-time argument is what advances a child's running animation.
            val drawChild = ViewGroup::class.java.getDeclaredMethod("drawChild", Canvas::class.java, View::class.java, Long::class.java)
            drawChild.isAccessible = true
            // Twenty rounds of 100 ms give the spinner two seconds of clock time to settle.
            repeat(20) {
                // idleFor advances the main looper's clock and runs the tasks that fall due.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
                for (i in 0 until layout.childCount) {
                    // Passing the advanced uptime lets each animation see the time that has passed
                    // and reach its end.
                    drawChild.invoke(layout, canvas, layout.getChildAt(i), SystemClock.uptimeMillis())
                }
            }
        } finally {
            ShadowView.setUseRealViewAnimations(false)
        }
    }

    private fun assertPulled(presenter: ListPresenter, layout: SwipeRefreshLayout, list: ListView) {
        // Nothing may be asked for before the gesture.
        assertEquals(listOf<Int>(), presenter.asked)
        pull(layout)
        // the pull asks for the first page; its rows fill the list, whose end then asks for page 2
        assertEquals(listOf(1, 2), presenter.asked)
        // Page 2 added nothing, so only the pull's two rows are listed.
        assertEquals(2, list.adapter.count)
        // The spinner has stopped, which shows the animation end reached its listener.
        assertFalse(layout.isRefreshing)
    }

    @Test
    fun aGridPassedToCompatTwiceKeepsItsOwnSpanSizes() {
        // A bare RecyclerView with a 3-span grid. No activity or layout pass is needed.
        val list = RecyclerView(RuntimeEnvironment.getApplication())
        val grid = GridLayoutManager(list.context, 3)
        list.layoutManager = grid
        val compat = LayoutManagerCompat()
        compat.compat(list)
        // A second compat call on the same list is the case under test.
        compat.compat(list)
        // GridLayoutManager's default lookup gives span 1 for any position, so position 0 still
        // takes a single column of the three.
        assertEquals(1, grid.spanSizeLookup.getSpanSize(0))
    }

    @Test
    fun aPullOnAListActivityReachesItsPresenter() {
        // setup() lays out the activity, giving the refresh layout the size pull needs.
        val activity = Robolectric.buildActivity(ListActivity::class.java).setup().get()
        assertPulled(activity.listPresenter, activity.findViewById(R.id.refreshLayout), activity.findViewById(R.id.listView))
    }

    @Test
    fun aPullOnAListFragmentReachesItsPresenter() {
        val activity = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        val fragment = ListFragment()
        // commitNow adds the fragment synchronously, and the idle that follows runs any work it
        // posted.
        activity.supportFragmentManager.beginTransaction().add(android.R.id.content, fragment).commitNow()
        shadowOf(Looper.getMainLooper()).idle()
        // The views are looked up inside the fragment's root.
        val root = fragment.requireView()
        assertPulled(fragment.listPresenter, root.findViewById(R.id.refreshLayout), root.findViewById(R.id.listView))
    }
}
