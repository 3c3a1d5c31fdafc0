/*
 * Shows one week of tasks as a paged calendar, with three week fragments (previous, current, next)
 * in a pager whose middle page always holds the current week. The tasks for each of the seven days
 * are fetched into tasksByDay. They are pushed into whichever day views the fragments have
 * inflated through displayList, and each day is flagged on the period and on the center fragment.
 * When a week swipe settles, the listener shifts period by the offset, snaps the pager back to the
 * middle page, updates all three fragments and fetches the days again. While a refresh runs,
 * paging between weeks and between days is turned off.
 */
package cc.diffusion.progression.android.activity.tasks;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import cc.diffusion.progression.android.R;
import cc.diffusion.progression.android.activity.adapter.task.BaseTasksArrayAdapter;
import cc.diffusion.progression.android.fragment.CalendarFragmentManager;
import cc.diffusion.progression.android.fragment.WeekPagerAdapter;
import cc.diffusion.progression.android.utils.CalendarUtils;
import cc.diffusion.progression.android.utils.TaskStatus;
import cc.diffusion.progression.android.utils.TasksArrayAdapterFactory;
import cc.diffusion.progression.android.utils.progressionCalendar.CustomViewPager;
import cc.diffusion.progression.android.utils.progressionCalendar.TasksPeriod;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import org.apache.log4j.Logger;

public class TasksCalendarActivity extends BaseTasksActivity implements CalendarFragmentManager {

    private static final Logger LOG = Logger.getLogger(TasksCalendarActivity.class);

    /**
     * The week shown on the center page; the previous and next weeks are always built from it by a
     * week offset.
     */
    private TasksPeriod period;
    /**
     * One list per day, indexed 0..6 from the period's first date; every slot is replaced on each
     * updateTasksByDay, so none stays null after onCreate.
     */
    private ArrayList<HashMap>[] tasksByDay;
    /**
     * Filled by displayList as day pages are inflated; a slot stays null until then, which is why
     * refreshDayView and setRefreshing skip null entries.
     */
    private ViewGroup[] dayViews;
    private TasksWeekFragment[] fragments;

    private boolean isRefreshing;

    /**
     * Pager index 0..2; weekPosition - 1 is the week offset applied once scrolling settles.
     */
    private int weekPosition = 1; //middle fragment by default
    private CustomViewPager weekPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.time_sheet);

        period = new TasksPeriod(dao.getModuleConfig("timesheet"));
        TasksPeriod previousPeriod = cloneCurrentPeriodWithWeekOffset(-1);
        TasksPeriod nextPeriod = cloneCurrentPeriodWithWeekOffset(1);

        dayViews = new ViewGroup[7];
        // Generic arrays cannot be created directly, hence the raw array and the unchecked cast.
        tasksByDay = (ArrayList<HashMap>[]) new ArrayList[7];


        fragments = new TasksWeekFragment[3];
        fragments[0] = TasksWeekFragment.create(previousPeriod, false);
        fragments[1] = TasksWeekFragment.create(period, true); //center...
        fragments[2] = TasksWeekFragment.create(nextPeriod, false);

        // Runs before any day page exists, so at this point it only fills tasksByDay and the
        // period's per-day flags.
        updateTasksByDay();

        initWeekPager(new WeekPagerAdapter(getSupportFragmentManager(), fragments));
    }

    private void updateTasksByDay() {

        for (int i = 0; i < 7; i++) {
            try {
                // Day i is the period's first date plus i days. If the fetch throws, the sort
                // warning is shown and the fetch is retried with the third argument set to true;
                // if that also fails the day gets an empty list, so the isEmpty calls below always
                // have a list.
                tasksByDay[i] = dao.fetchTasksToDisplay(this, TaskStatus.OPEN_AND_CLOSE_TASK, false, null, CalendarUtils.addDay(period.getFirstDate(), i));
            } catch (Exception e) {
                LOG.error("Problem fetching tasks", e);
                showInvalidSortSetting();
                try {
                    tasksByDay[i] = dao.fetchTasksToDisplay(this, TaskStatus.OPEN_AND_CLOSE_TASK, true, null, CalendarUtils.addDay(period.getFirstDate(), i));
                } catch (Exception e1) {
                    LOG.error("Problem fetching tasks with default sql", e1);
                    tasksByDay[i] = new ArrayList<HashMap>();
                }
            }

            refreshDayView(dayViews[i], tasksByDay[i]);

            //show indicator
            if (fragments != null && fragments[1] != null && fragments[1].isAdded()) {
                fragments[1].showEntryIndicator (i, !tasksByDay[i].isEmpty());
            }
            period.setContainTasksByDay(i, !tasksByDay[i].isEmpty());
        }

    }

    @Override
    protected void fillData() {
        updateTasksByDay();
    }

    @Override
    protected void setRefreshing(boolean refreshing) {
        if (fragments != null && fragments[1] != null && fragments[1].isAdded()) {
            // Day and week swiping are both blocked while refreshing, and isRefreshing also makes
            // isChangeWeekAllowed and isChangeDayAllowed return false.
            fragments[1].enableSwipeBetweenDayPage(!refreshing);
            weekPager.setPagingEnabled(!refreshing);
            isRefreshing = refreshing;
            // Only the spinner of the day currently shown is driven; nothing happens if that day's
            // page has not been inflated.
            if (dayViews[period.getCurrentPosition()] != null) {
                ((SwipeRefreshLayout) dayViews[period.getCurrentPosition()].findViewById(R.id.refreshLayout)).setRefreshing(isRefreshing);
            }
        }
    }

    private void initWeekPager(PagerAdapter adapter) {

        weekPager = (CustomViewPager) findViewById(R.id.pager);
        weekPager.setAdapter(adapter);
        // Starting on the middle page, without animation, leaves a neighbor week on each side to
        // swipe to.
        weekPager.setCurrentItem(1, false);
        weekPager.addOnPageChangeListener(new OnWeekPageChangeListener());
    }

    @Override
    public void displayList(LayoutInflater inflater, ViewGroup container, Bundle pageIndexBundle) {

        // Called by the day fragments with their day index; an index outside 0..6 leaves the page
        // untouched.
        int pageIndex = pageIndexBundle.getInt("day");

        if (pageIndex >= 0 && pageIndex < 7) {
            ListView lv = (ListView) container.findViewById(R.id.tasksList);
            addOnClickListener(lv);
            addSwipeRefresh((SwipeRefreshLayout) container.findViewById(R.id.refreshLayout));
            refreshDayView(container, tasksByDay[pageIndex]);
            // Kept so that later calls to updateTasksByDay and setRefreshing reach this page.
            dayViews[pageIndex] = container;
        }

    }

    protected void refreshDayView(ViewGroup dayPager, ArrayList<HashMap> tasks) {
        if (dayPager != null) {
            // A new adapter is built on every refresh instead of updating the old one.
            BaseTasksArrayAdapter tasksAdapter = TasksArrayAdapterFactory.createCalendarTaskArrayAdapter(this,  tasks);
            ListView lv = (ListView) dayPager.findViewById(R.id.tasksList);
            lv.setAdapter(tasksAdapter);
        }
    }

    public class OnWeekPageChangeListener implements ViewPager.OnPageChangeListener {

        @Override
        public void onPageScrolled(int i, float v, int i1) {
        }

        @Override
        public void onPageSelected(int i) {
            weekPosition = i;
        }

        @Override
        public void onPageScrollStateChanged(int i) {
            //rebuild adapter with the current week + adjacents
            if (i == 0) {

                // State 0 is the idle state. Example: a swipe to page 2 gives updatePosition 1, so
                // period moves one week ahead and the pager snaps back to page 1 with the old
                // current week now on page 0; page 0 gives -1, page 1 gives 0 and nothing changes.
                int updatePosition = weekPosition - 1;

                //no update => return
                if (updatePosition == 0) {
                    return;
                }

                // period must be replaced before the neighbors are built, because
                // cloneCurrentPeriodWithWeekOffset reads the field.
                period = cloneCurrentPeriodWithWeekOffset(updatePosition);
                weekPager.setCurrentItem(1, false);

                fragments[0].update(cloneCurrentPeriodWithWeekOffset(-1), false);
                fragments[1].update(period, true);
                fragments[2].update(cloneCurrentPeriodWithWeekOffset(1), false);

                updateTasksByDay();

                weekPosition = 1; //reset to current pager



            }
        }
    }

    @Override
    public void changeWeek(int week, int day) {
        // week is an offset mapped to a pager index, e.g. week 1 selects page 2; the page listener
        // then does the shift. defaultPosition is carried into every later clone.
        weekPosition = week + 1;
        period.defaultPosition = day;
        // The page change is posted to run after the current callback returns, and it reads
        // weekPosition at that time.
        weekPager.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    weekPager.setCurrentItem(weekPosition, true);
                                }
                            }
                , 1);
    }

    @Override
    public boolean isChangeWeekAllowed() {
        return !isRefreshing;
    }

    @Override
    public boolean isChangeDayAllowed() { return !isRefreshing; }

    protected TasksPeriod cloneCurrentPeriodWithWeekOffset(int offset) {
        // The copy keeps the first day of week and the default day position, and only its first
        // date moves by offset weeks.
        return new TasksPeriod(period.getFirstDate(offset), period.getFirstDayOfWeek(), period.defaultPosition);
    }


    @Override
    protected Calendar getNewTaskRv() {
        // Returns now if the selected day is today; otherwise the selected day at the current hour
        // and minute, e.g. a selected Wednesday while it is 14:35 gives Wednesday 14:35.
        Calendar today = Calendar.getInstance();
        Calendar currentDate = period.getCurrentDate();
        if ( CalendarUtils.isSameDay(today, currentDate)) {
            return today;
        } else {
            currentDate.set(Calendar.HOUR_OF_DAY, today.get(Calendar.HOUR_OF_DAY));
            currentDate.set(Calendar.MINUTE, today.get(Calendar.MINUTE));

            return currentDate;
        }
    }

    @Override
    protected ArrayList<HashMap> getTasks() {
        // The tasks of the day that is currently shown, as the base activity asks for them.
        return tasksByDay[period.getCurrentPosition()];
    }

    @Override
    public int getDayLayoutNumber() {
        return R.layout.fragment_tasks_day;
    }

    @Override
    public int getWeekLayoutNumber() {
        return R.layout.fragment_time_sheet_week;
    }


    @Override
    protected boolean isBatchProgressVisible() {
        return false;
    }


}
