/*
 * Lists the converted output files held in AppState and lets the user act on each one according to
 * its numeric status. Five broadcast receivers are built in onCreate, registered in onStart and
 * unregistered in onStop. Most of them call refreshList, which hands the shared list to the inner
 * ResultsAdapter and swaps the list for an empty hint when there are no files. Row handlers set
 * selectedPosition and open showItemMenu, whose actions change that list and the records kept by
 * AppPreferences, then refresh. Status notices may also open a rate prompt that leads to a star
 * review dialog.
 */
package app.results;

import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.RotateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.work.WorkManager;

import com.cyvetix.pdfmerge.R;
import com.cyvetix.pdfmerge.activities.PdfRenderActivity;
import com.cyvetix.pdfmerge.model.AppPreferences;
import com.cyvetix.pdfmerge.model.AppState;
import com.cyvetix.pdfmerge.model.FileUtils;
import com.cyvetix.pdfmerge.model.OutputFile;
import com.crashlytics.android.Crashlytics;
import com.crashlytics.android.answers.Answers;
import com.crashlytics.android.answers.CustomEvent;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.network.PdfServiceClient;
import app.conversion.RetryScheduler;
import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Fragment holding the results list; its inner adapter and view holder reach fragment fields and
 * methods such as settings, analytics, selectedPosition and refreshList directly.
 */
public class ResultsFragment extends Fragment{

    /**
     * Last list read from AppState by refreshList; the adapter's constructor and updateItems also
     * write this field, and getItemCount reads its size.
     */
    ArrayList<OutputFile> items;
    /**
     * Created in onCreateView; refreshList creates one itself if it runs while this is still null.
     */
    ResultsAdapter adapter;
    /**
     * Index of the row whose menu or button was last used. Each row handler sets it before a menu
     * action can run, and every action then reads the file at this index, so it must stay in step
     * with the list.
     */
    private int selectedPosition;
    /**
     * Persistence for output file records, rating state and notification flags, built once in
     * onCreate.
     */
    private AppPreferences settings;
    private CoordinatorLayout coordinatorLayout;
    /**
     * Built in createReceivers and registered only between onStart and onStop.
     */
    private BroadcastReceiver errorReceiver, notificationReceiver, networkReceiver, progressReceiver, refreshReceiver;
    private RecyclerView recyclerView;
    private LinearLayout tapPlusLayout;
    /**
     * Kept so the receivers can test whether a rate prompt is already on screen, and so a new slow
     * conversion dialog can close the previous one and any rate prompt first.
     */
    private AlertDialog rateDialog, slowConversionDialog;
    /**
     * Replaced by a fresh RetryScheduler on every try again, just before download work is
     * scheduled.
     */
    private RetryScheduler retryScheduler;
    private FirebaseAnalytics analytics;
    /**
     * Star count picked in the review dialog, 0 when none; preloaded from the stored stars and
     * saved when the review button is pressed.
     */
    private int selectedRating = 0;
    /**
     * Becomes true on any star tap; the review button only submits while it is true and otherwise
     * shakes the stars.
     */
    private boolean ratingSent = false;

    /**
     * Sets up crash reporting, preferences, the file list and analytics, then builds the
     * receivers; they must exist by now because onStart registers them.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Starts the Crashlytics kit through Fabric before any Crashlytics.log or Answers call in
        // this class.
        Fabric.with(getContext(), new Crashlytics());
        settings = new AppPreferences(getContext());
        items = AppState.getInstance(getContext()).getOutputFiles();
        // requireNonNull makes a missing context fail here, at creation, instead of later inside
        // an analytics call.
        analytics = FirebaseAnalytics.getInstance(Objects.requireNonNull(getContext()));
        createReceivers();
    }


    /**
     * Inflates the layout, wires a vertical LinearLayoutManager and the adapter to the recycler
     * view, persists any missing-file marks, and then sets which of the list and the hint is
     * visible.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_results, container, false);
        coordinatorLayout =  view.findViewById(R.id.fragment_results_coordinator);
        tapPlusLayout = view.findViewById(R.id.tap_plus_info);
        recyclerView = view.findViewById(R.id.fragment_results_recycler_view);
        LinearLayoutManager llm = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(llm);
        // The adapter constructor also points the fragment's items at this list, so getItemCount
        // has a list from the first layout pass.
        adapter = new ResultsAdapter(AppState.getInstance(getContext()).getOutputFiles());
        recyclerView.setAdapter(adapter);
        // check if there is any missing files if so save OutputFiles
        if (FileUtils.markMissingFiles(AppState.getInstance(getContext()).getOutputFiles())) {
            // markMissingFiles returns true only when it changed some record, so stored records
            // are rewritten just then and not on every view creation.
            settings.saveOutputFiles(AppState.getInstance(getContext()).getOutputFiles());
        }
        // Chooses between the list and the tap-plus hint: with 0 files the hint shows and the list
        // is hidden.
        refreshList();
        return view;
    }

    /**
     * Refreshes first so changes made while stopped appear, then registers the receivers; paired
     * with onStop, so each start has exactly one registration.
     */
    @Override
    public void onStart() {
        super.onStart();
        refreshList();
        // Receivers only deliver while the fragment is started; broadcasts sent while stopped are
        // not seen here, which is why the refresh just above is needed.
        registerReceivers();
    }



    @Override
    public void onStop() {
        super.onStop();
        Crashlytics.log("ResultsFragment onStop()");
        // Must mirror registerReceivers one for one; unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        unregisterReceivers();
    }

    /**
     * Builds and shows the five-star review dialog, preloading the stored description and star
     * count. Stars one to three only mark the choice, which the review button then saves; stars
     * four and five save at once, log the rating and send the user to the store page. Every star
     * tap also turns off future rate prompts.
     */
    private void showReviewDialog() {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.review_us_dialog, null);
        final ImageView starOne = view.findViewById(R.id.star_one);
        final ImageView starTwo = view.findViewById(R.id.star_two);
        final ImageView starThree = view.findViewById(R.id.star_three);
        final ImageView starFour = view.findViewById(R.id.star_four);
        final ImageView starFive = view.findViewById(R.id.star_five);
        final TextView reviewInfoText = view.findViewById(R.id.review_info_line);
        final TextView reviewThankYouText = view.findViewById(R.id.review_thank_you);
        final EditText reviewEditText = view.findViewById(R.id.review_edit_text);
        final Button reviewButton = view.findViewById(R.id.review_button);
        final LinearLayout reviewProgressLayout = view.findViewById(R.id.review_progress);
        final LinearLayout reviewStarsLayout = view.findViewById(R.id.review_stars_layout);
        final LinearLayout reviewInfoLayout =  view.findViewById(R.id.review_info);
        final ProgressBar reviewProgressBar = view.findViewById(R.id.review_bar);

        //Internal crashlytics logging for Rate & Recommend event
        Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                .putCustomAttribute("Rate (UI)","Options menu"));

        // Mirrors the Answers event above into Firebase Analytics, so both report the dialog being
        // opened from the options menu.
        Bundle eventRateBundle = FileUtils.buildBundle("Rate_UI","Options menu",null,null);
        analytics.logEvent("A_Rate_and_recommend_app", eventRateBundle);

        //Populate existing values
        if(!settings.getReviewDescription().equals("")) reviewEditText.setText(settings.getReviewDescription());

        // Paints the stored count: n stars filled in the color for n, the rest empty. Example: a
        // stored 3 fills stars one to three yellow and sets selectedRating to 3; any value outside
        // 1..5 shows all empty and resets it to 0.
        switch (settings.getReviewStars()) {
            case 1:
                starOne.setImageResource(R.drawable.rate_star_gold);
                starTwo.setImageResource(R.drawable.rate_star_empty);
                starThree.setImageResource(R.drawable.rate_star_empty);
                starFour.setImageResource(R.drawable.rate_star_empty);
                starFive.setImageResource(R.drawable.rate_star_empty);
                selectedRating = 1;
                break;
            case 2:
                starOne.setImageResource(R.drawable.rate_star_green);
                starTwo.setImageResource(R.drawable.rate_star_green);
                starThree.setImageResource(R.drawable.rate_star_empty);
                starFour.setImageResource(R.drawable.rate_star_empty);
                starFive.setImageResource(R.drawable.rate_star_empty);
                selectedRating = 2;
                break;
            case 3:

                starOne.setImageResource(R.drawable.rate_star_yellow);
                starTwo.setImageResource(R.drawable.rate_star_yellow);
                starThree.setImageResource(R.drawable.rate_star_yellow);
                starFour.setImageResource(R.drawable.rate_star_empty);
                starFive.setImageResource(R.drawable.rate_star_empty);
                selectedRating = 3;
                break;
            case 4:
                starOne.setImageResource(R.drawable.rate_star_blue);
                starTwo.setImageResource(R.drawable.rate_star_blue);
                starThree.setImageResource(R.drawable.rate_star_blue);
                starFour.setImageResource(R.drawable.rate_star_blue);
                starFive.setImageResource(R.drawable.rate_star_empty);
                selectedRating = 4;
                break;
            case 5:
                starOne.setImageResource(R.drawable.rate_star_red);
                starTwo.setImageResource(R.drawable.rate_star_red);
                starThree.setImageResource(R.drawable.rate_star_red);
                starFour.setImageResource(R.drawable.rate_star_red);
                starFive.setImageResource(R.drawable.rate_star_red);
                selectedRating = 5;
                break;
            default:
                starOne.setImageResource(R.drawable.rate_star_empty);
                starTwo.setImageResource(R.drawable.rate_star_empty);
                starThree.setImageResource(R.drawable.rate_star_empty);
                starFour.setImageResource(R.drawable.rate_star_empty);
                starFive.setImageResource(R.drawable.rate_star_empty);
                selectedRating = 0;
        }

        // The dialog is shown before the star listeners are set; the listeners need this final
        // reference to dismiss it.
        final Dialog dialog = new AlertDialog.Builder(Objects.requireNonNull(getActivity()), R.style.AppCompatAlertDialogStyle)
                .setView(view).create();
        dialog.show();

        // Tapping star one mirrors case 1 of the preload switch; the rating is kept in memory and
        // only saved by the review button.
        starOne.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                starOne.setImageResource(R.drawable.rate_star_gold);
                starTwo.setImageResource(R.drawable.rate_star_empty);
                starThree.setImageResource(R.drawable.rate_star_empty);
                starFour.setImageResource(R.drawable.rate_star_empty);
                starFive.setImageResource(R.drawable.rate_star_empty);
                // Lets the review button submit instead of shaking the stars.
                ratingSent = true;
                selectedRating = 1;

                // Any star tap turns off the automatic rate prompt that the receivers and
                // handleStatusIntent check.
                settings.setShowRateAppDialog(false);
            }
        });

        // Same as star one, but with two green stars and a rating of 2.
        starTwo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                starOne.setImageResource(R.drawable.rate_star_green);
                starTwo.setImageResource(R.drawable.rate_star_green);
                starThree.setImageResource(R.drawable.rate_star_empty);
                starFour.setImageResource(R.drawable.rate_star_empty);
                starFive.setImageResource(R.drawable.rate_star_empty);
                ratingSent = true;
                selectedRating = 2;
                settings.setShowRateAppDialog(false);
            }
        });

        // Same pattern with three yellow stars and a rating of 3.
        starThree.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                starOne.setImageResource(R.drawable.rate_star_yellow);
                starTwo.setImageResource(R.drawable.rate_star_yellow);
                starThree.setImageResource(R.drawable.rate_star_yellow);
                starFour.setImageResource(R.drawable.rate_star_empty);
                starFive.setImageResource(R.drawable.rate_star_empty);
                ratingSent = true;
                selectedRating = 3;
                settings.setShowRateAppDialog(false);
            }
        });

        // Four stars saves the count right away, logs it to both analytics services and opens the
        // store page; selectedRating is left as it was, since the dialog closes before the review
        // button can be used.
        starFour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                starOne.setImageResource(R.drawable.rate_star_blue);
                starTwo.setImageResource(R.drawable.rate_star_blue);
                starThree.setImageResource(R.drawable.rate_star_blue);
                starFour.setImageResource(R.drawable.rate_star_blue);
                starFive.setImageResource(R.drawable.rate_star_empty);

                // Stored here because the dialog closes below without going through the review
                // button.
                settings.setReviewStars(4);
                ratingSent = true;

                settings.setShowRateAppDialog(false);

                //Send event regardless existing value is bigger or smaller.
                Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                        .putCustomAttribute("Rate (Stars)","4"));

                // Same event name as the open event, but carrying the star count instead of the UI
                // source.
                Bundle eventRateBundle = new Bundle();
                eventRateBundle.putInt("Rate_Stars", 4);
                analytics.logEvent("A_Rate_and_recommend_app", eventRateBundle);

                // send the user to the store page of this app
                final String appPackageName = Objects.requireNonNull(getActivity()).getPackageName(); // getPackageName() from Context or Activity object

                // The dialog is dismissed before leaving the fragment so it does not outlive the
                // switch to the store. If no app handles the market scheme, startActivity throws
                // ActivityNotFoundException and the catch opens the same page over the web.
                try {
                    dialog.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    // Fallback for devices with no store app; the web address carries the same
                    // package name.
                    dialog.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });

        // Five stars behaves like four, but with every star red and a stored count of 5.
        starFive.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                starOne.setImageResource(R.drawable.rate_star_red);
                starTwo.setImageResource(R.drawable.rate_star_red);
                starThree.setImageResource(R.drawable.rate_star_red);
                starFour.setImageResource(R.drawable.rate_star_red);
                starFive.setImageResource(R.drawable.rate_star_red);

                settings.setReviewStars(5);
                ratingSent = true;

                settings.setShowRateAppDialog(false);

                //Send event regardless existing value is bigger or smaller.
                Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                        .putCustomAttribute("Rate (Stars)","5"));

                Bundle eventRateBundle = new Bundle();
                eventRateBundle.putInt("Rate_Stars", 5);
                analytics.logEvent("A_Rate_and_recommend_app", eventRateBundle);

                // send the user to the store page of this app
                final String appPackageName = Objects.requireNonNull(getActivity()).getPackageName(); // getPackageName() from Context or Activity object

                try {
                    dialog.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appPackageName)));
                } catch (android.content.ActivityNotFoundException anfe) {
                    dialog.dismiss();
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://play.google.com/store/apps/details?id=" + appPackageName)));
                }
            }
        });



        // The cursor is only shown after the first tap into the review text.
        reviewEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                reviewEditText.setCursorVisible(true); // we can see the cursor
            }
        });



        // Submits the review when a star has been chosen, or else plays a short shake over the
        // stars.
        reviewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ratingSent) {

                    // Description and stars are saved together; selectedRating may come from the
                    // preload, so a stored rating can be sent again with new text.
                    settings.setReviewDescription(reviewEditText.getText().toString());
                    settings.setReviewStars(selectedRating);

                    // Shows the progress layout in place of the info line while the timed steps
                    // below run.
                    reviewProgressLayout.setVisibility(View.VISIBLE); // show progress bar layout

                    reviewProgressBar.setVisibility(View.VISIBLE);

                    reviewInfoLayout.setVisibility(View.INVISIBLE); // hide the info line.

                        // Timeline from the tap: at 1350 ms the spinner hides and the thank-you
                        // text fades in over 450 ms, reaching full opacity at 1800 ms; at 2550 ms
                        // the second post closes the dialog, so the thank-you stays fully visible
                        // for 750 ms.
                        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            reviewProgressBar.setVisibility(View.GONE);
                            AlphaAnimation fadeInAnimation = new AlphaAnimation(0, 1);
                            fadeInAnimation.setDuration(450);
                            reviewThankYouText.setVisibility(View.VISIBLE);
                            reviewThankYouText.startAnimation(fadeInAnimation);
                        }
                    }, 1350);

                    // Both posts go to the main looper, so they run on the UI thread and may touch
                    // views.
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            dialog.dismiss();
                        }
                    }, 2550);


                    settings.setShowRateAppDialog(false);

                    // Sends the final count; with selectedRating 3 the Answers attribute is the
                    // string "3" and the bundle int is 3.
                    Answers.getInstance().logCustom(new CustomEvent("Rate & Recommend app")
                            .putCustomAttribute("Rate (Stars)",String.valueOf(selectedRating)));
                    Bundle eventRateBundle = new Bundle();
                    eventRateBundle.putInt("Rate_Stars", selectedRating);
                    analytics.logEvent("A_Rate_and_recommend_app", eventRateBundle);
                } else {
                    // no star chosen yet, shake the stars
                    ObjectAnimator labelAnimation = ObjectAnimator.ofFloat(reviewStarsLayout, "rotation", 0, 5);
                    // Three rotations form a 300 ms wobble: 0 to 5 degrees in 0–100 ms, 5 to −5 in
                    // 100–200 ms, −5 back to 0 in 200–300 ms. Start delays, not listeners, chain
                    // them, so each step's delay must equal the sum of the earlier durations.
                    labelAnimation.setDuration(100);
                    labelAnimation.setInterpolator(new AccelerateDecelerateInterpolator());
                    labelAnimation.start();

                    ObjectAnimator labelAnimation2 = ObjectAnimator.ofFloat(reviewStarsLayout, "rotation", 5, -5);
                    labelAnimation2.setDuration(100);
                    labelAnimation2.setStartDelay(100);
                    labelAnimation2.setInterpolator(new AccelerateDecelerateInterpolator());
                    labelAnimation2.start();

                    // Ends at 0 degrees so the stars rest level after the shake.
                    ObjectAnimator labelAnimation3 = ObjectAnimator.ofFloat(reviewStarsLayout, "rotation", -5, 0);
                    labelAnimation3.setDuration(100);
                    labelAnimation3.setStartDelay(200);
                    labelAnimation3.setInterpolator(new AccelerateDecelerateInterpolator());
                    labelAnimation3.start();
                }
            }
        });
    }

    /**
     * Registers each receiver with the permission string as broadcastPermission, so only senders
     * holding that permission reach these receivers. The five registrations must match the five
     * unregisterReceiver calls in unregisterReceivers.
     */
    private void registerReceivers() {
        // register error broadcast receiver
        IntentFilter errorFilter = new IntentFilter("com.cyvetix.pdfmerge.ACTION_ERROR_LAYOUT");
        // Both actions go to errorReceiver, which does not check the action, only the
        // intent_status extra.
        errorFilter.addAction("com.cyvetix.pdfmerge.ACTION_SHOW_ONE_HOUR_DIALOG");
        // requireNonNull fails fast if the fragment is detached; the later calls reuse getContext
        // and rely on that check.
        Objects.requireNonNull(getContext()).registerReceiver(errorReceiver, errorFilter, "com.cyvetix.pdfmerge.PRIVATE", null);
        // register the notification broadcast receiver
        IntentFilter statusIntentFilter = new IntentFilter("com.cyvetix.pdfmerge.ACTION_SHOW_NOTIFICATION");
        getContext().registerReceiver(notificationReceiver, statusIntentFilter, "com.cyvetix.pdfmerge.PRIVATE", null);
        // register the network notification broadcast receiver.
        IntentFilter networkIntentFilter = new IntentFilter("com.cyvetix.pdfmerge.ACTION_SHOW_NETWORK_NOTIFICATION");
        getContext().registerReceiver(networkReceiver, networkIntentFilter, "com.cyvetix.pdfmerge.PRIVATE", null);
        // register receiver for download progress update
        IntentFilter progressFilter = new IntentFilter("com.cyvetix.pdfmerge.ACTION_DOWNLOAD_PROGRESS");
        getContext().registerReceiver(progressReceiver, progressFilter, "com.cyvetix.pdfmerge.PRIVATE", null);
        // register receiver for ui refresh when item is added or removed
        IntentFilter refreshFilter = new IntentFilter("com.cyvetix.pdfmerge.ACTION_REFRESH_UI");
        getContext().registerReceiver(refreshReceiver, refreshFilter, "com.cyvetix.pdfmerge.PRIVATE", null);
    }

    /**
     * Builds the five receivers once per fragment instance. Each receiver, except the progress
     * receiver, calls refreshList first; the progress receiver writes to a row's holder instead.
     */
    private void createReceivers() {
        // refresh the list when element is added or removed
        refreshReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only refreshes; used when files are added to or removed from the shared list
                // elsewhere.
                refreshList();
            }
        };

        // broadcast receiver, shows the slow conversion dialog
        errorReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The refresh happens for every intent on this receiver, even ones carrying
                // another status.
                refreshList();
                final String intentStatus = intent.getStringExtra("intent_status");
                // The status is compared with the constant only after a null check, since the
                // extra can be missing.
                if (intentStatus != null && intentStatus.equals("slow_conversion_start")) {
                    // display layout for slow conversion
                    if (slowConversionDialog != null) slowConversionDialog.dismiss();
                    // Closing both old dialogs leaves at most one slow conversion dialog and no
                    // rate prompt under it.
                    if (rateDialog != null) rateDialog.dismiss();

                    View view = LayoutInflater.from(getContext()).inflate(R.layout.slow_conversion_dialog, null);
                    FrameLayout circle1 = view.findViewById(R.id.circular_shape1);
                    FrameLayout circle2 = view.findViewById(R.id.circular_shape2);
                    FrameLayout circle3 = view.findViewById(R.id.circular_shape3);
                    // Three pulsing circles; the second and third share one animation resource
                    // while the first uses another.
                    circle1.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.scaleupandfade));
                    circle2.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.scaleupandfade2));
                    circle3.startAnimation(AnimationUtils.loadAnimation(getContext(), R.anim.scaleupandfade2));

                    // Stored in the field so the OK button and the next such intent can dismiss
                    // this same dialog.
                    slowConversionDialog = new AlertDialog.Builder(Objects.requireNonNull(getContext()), R.style.AppCompatAlertDialogStyle)
                            .setView(view)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int id) {
                                    slowConversionDialog.dismiss();
                                }
                            })
                            .show();
                }
            }
        };


        // receiver, updates list of files and may show the rate dialog
        notificationReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Refreshes the list, then decides whether a rate prompt fits this status notice.
                refreshList();
                final String intentStatus = intent.getStringExtra("intent_status");
                boolean status = false;
                // Only the exact status "failed" counts as a failure; a missing or other value
                // leaves status false.
                if (intentStatus != null) {
                    if (intentStatus.equals("failed"))
                        status = true;
                }
                // setResultCode passes a result down an ordered broadcast to later receivers; for
                // a plain broadcast there is no later receiver to read it.
                setResultCode(Activity.RESULT_CANCELED);
                // show rate app if the counter is a multiple of 5, rate dialog is not shown yet and the user still wants to see it
                if ((rateDialog == null || !rateDialog.isShowing()) && !status && settings.isShowRateAppDialog() && settings.getCounterRateUsDialog() % 5 == 0) {
                    // Reached when no rate prompt is showing, the status was not "failed", prompts
                    // are still on and the counter is a multiple of 5: counters 0, 5 and 10 pass,
                    // while 7 leaves remainder 2 and does not.
                    showRateUsDialog();
                }
            }
        };
        // Network notices: with no connection a blocking dialog appears, otherwise the shown flag
        // is simply cleared.
        networkReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                refreshList();
                setResultCode(Activity.RESULT_CANCELED);
                // show the network dialog if there is no connection
                if (!FileUtils.isAvailable(Objects.requireNonNull(getContext()))) {
                    // Built from a layout resource, so no view lookup is needed; OK clears the
                    // flag so a later network error can notify again.
                    Dialog dialog = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                            .setView(R.layout.network_connection_dialog)
                            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    //Start again notification if the error occurs again
                                    settings.setNetworkNotificationShown(false);
                                }
                            })
                            .show();
                    // Not cancelable, so back and outside taps cannot close it; only OK does.
                    dialog.setCancelable(false);
                    dialog.setCanceledOnTouchOutside(false);
                } else {
                    // With a connection there is nothing to show, and clearing the flag lets a
                    // later loss notify again.
                    settings.setNetworkNotificationShown(false);
                }
            }
        };
        // Updates download progress for the row whose file has the job id in progress_job_id.
        // Example: progress_status_download "42" sets the bar to 42, stores 42 in AppState and
        // shows "42%".
        progressReceiver = new BroadcastReceiver() {
            @SuppressLint("SetTextI18n")
            @Override
            public void onReceive(Context context, Intent intent) {

                // A missing job id makes the broadcast a no-op.
                String progressJobId = intent.getStringExtra("progress_job_id");
                if (progressJobId != null) {
                    // Scans every file and does not stop at the first match, so any file sharing
                    // the task id is updated.
                    for (int i = 0; i < AppState.getInstance(getContext()).getOutputFiles().size(); i++) {
                        if (progressJobId.equals(AppState.getInstance(getContext()).getOutputFiles().get(i).getTaskId())) {
                            // Holder attached in onBindViewHolder; it is null when the row has not
                            // been bound.
                            final ResultViewHolder holder = AppState.getInstance(getContext()).getOutputFiles().get(i).getViewHolder();
                            if (holder != null) {
                                // holder is not null only if recycler view currently is visible, if not the holder is null
                                holder.downloadProgressBar.setProgress(Integer.valueOf(intent.getStringExtra("progress_status_download")));
                                // Stored so a rebind of an uploading row can redraw the last value
                                // instead of starting empty.
                                AppState.getInstance(getContext()).setProgress(Integer.valueOf(intent.getStringExtra("progress_status_download")));
                                // The raw extra string plus a percent sign; the bar above gets the
                                // parsed int.
                                holder.progressText.setText(intent.getStringExtra("progress_status_download") + "%");
                            }
                        }
                    }
                }
            }
        };
    }



    /**
     * Undoes registerReceivers in the same order; called from onStop.
     */
    private void unregisterReceivers() {
        // Unregister error receiver
        Objects.requireNonNull(getContext()).unregisterReceiver(errorReceiver);
        // Unregister notification receiver
        getContext().unregisterReceiver(notificationReceiver);
        // Unregister the network receiver
        getContext().unregisterReceiver(networkReceiver);
        // unregister progress receiver
        getContext().unregisterReceiver(progressReceiver);
        // unregister refresh receiver
        getContext().unregisterReceiver(refreshReceiver);
    }

    /**
     * Re-reads the shared file list and pushes it to the adapter, then shows the list when it has
     * at least one file and the tap-plus hint when it is empty. The adapter and view null checks
     * let it run from receivers or outside callers before onCreateView has created them.
     */
    public void refreshList(){
        // update the items array, the adapter reads the files from it
        items = AppState.getInstance(getContext()).getOutputFiles();
        // Null only before onCreateView; the new adapter is attached only if the recycler view
        // already exists.
        if (adapter == null){
            adapter = new ResultsAdapter(items);
            if (recyclerView != null) recyclerView.setAdapter(adapter);
        }else {
            adapter.updateItems(items);
            // notifyDataSetChanged rebinds every visible row, which also re-attaches holders to
            // files for the progress receiver.
            adapter.notifyDataSetChanged();
        }

        // Example: 0 files hides the list and shows the hint; 3 files do the reverse.
        if (AppState.getInstance(getContext()).getOutputFiles().size() > 0) {
            if (tapPlusLayout != null) tapPlusLayout.setVisibility(View.GONE);
            if (recyclerView != null) recyclerView.setVisibility(View.VISIBLE);
        }else {
            if (tapPlusLayout != null) tapPlusLayout.setVisibility(View.VISIBLE);
            if (recyclerView != null) recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the rate prompt with three choices: rate, contact support and not now. Does nothing
     * once a star tap has turned prompts off.
     */
    public void showRateUsDialog(){
        if (settings.isShowRateAppDialog()) {
            // Inflated with a null parent because the dialog supplies its own container.
            View view = LayoutInflater.from(getContext()).inflate(R.layout.rate_us_layout2, null);
            LinearLayout rateAble = view.findViewById(R.id.rate_able2doc);
            LinearLayout contactSupport = view.findViewById(R.id.contact_support_rate_dialog);
            LinearLayout notNow = view.findViewById(R.id.not_now);
            final AlertDialog dialog = new AlertDialog.Builder(Objects.requireNonNull(getContext()), R.style.AppCompatAlertDialogStyle)
                    .setView(view)
                    .show();
            // Kept so the receivers and handleStatusIntent can skip a second prompt while this one
            // shows.
            rateDialog = dialog;

            // Opens the review dialog and then closes this prompt; the review dialog is a separate
            // dialog, so it stays up.
            rateAble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    //call dialog for rating and feedback
                    showReviewDialog();
                    dialog.dismiss();
                }
            });

            // Builds a mailto email intent with the support address and a subject naming the app,
            // wrapped in a chooser.
            contactSupport.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(Intent.ACTION_SENDTO,
                            Uri.parse("mailto:" + Uri.encode("mobile.support@app.example")));
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"mobile.support@app.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "I need support for "
                            + getString(R.string.app_name) + " on Android");
                    Intent emailChooser = Intent.createChooser(intent, getContext().getString(R.string.contact_us_via));
                    // Checks that some activity can take the chooser; if none can, a toast
                    // explains instead of calling startActivity.
                    boolean isIntentSafe = getContext().getPackageManager().queryIntentActivities(emailChooser, 0).size() > 0;
                    if (isIntentSafe) {
                        startActivity(emailChooser);
                    } else {
                        Toast.makeText(getContext(), getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                    }

                    // The prompt closes whichever branch ran.
                    dialog.dismiss();
                }
            });

            // Only closes; the prompt flag and counter are left as they are, so a later qualifying
            // notice can show it again.
            notNow.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
    }

    /**
     * Public route for a status intent delivered outside the receivers: the same refresh and rate
     * prompt test as notificationReceiver, without setResultCode.
     */
    public void handleStatusIntent(Intent intent) {
        refreshList();
        final String intentStatus = intent.getStringExtra("intent_status");
        boolean status = false;
        // As in the receiver, only "failed" blocks the prompt; a null status counts as not failed.
        if (intentStatus != null){
            if (intentStatus.equals("failed"))
                status = true;
        }

        // show rate app if rate dialog is not shown yet, user chose to show(wasn't declined before)
        if ((rateDialog == null || !rateDialog.isShowing()) && !status && settings.isShowRateAppDialog() && settings.getCounterRateUsDialog() % 5 == 0) {
            // Example: counter 15 with prompts on and no prompt showing opens it; counter 16 does
            // not.
            showRateUsDialog();
        }
    }

    /**
     * Binds output files to rows by status and opens per-status menus. It counts rows through the
     * fragment's items but binds from AppState's list at the same index, so both must hold the
     * same files in the same order.
     */
    private class ResultsAdapter extends RecyclerView.Adapter<ResultViewHolder> {
        public ResultsAdapter(ArrayList<OutputFile> data){
            // Writes the fragment field, not an adapter field; the adapter keeps no list of its
            // own.
            items = data; //update items array created in the fragment
        }

        /**
         * Called by refreshList just before notifyDataSetChanged; swapping the list alone does not
         * rebind rows.
         */
        public void updateItems(ArrayList<OutputFile> data){
            items = data; //update items
        }

        @Override
        public int getItemCount() {
            // The row count is the size of the fragment's items.
            return items.size();
        }

        /**
         * Picks the row look and handlers from the status: 4 is ready, 5–9 failed or canceled with
         * 9 adding try again, 1–3 in progress. Any other status keeps only the name and the
         * default status text. Handlers capture the bind-time position.
         */
        @Override
        public void onBindViewHolder(@NonNull final ResultViewHolder holder, final int position) {
            // keep the row's view holder on its file, used to update download progress from broadcast receiver
            AppState.getInstance(getContext()).getOutputFiles().get(position).setViewHolder(holder);

            // Strips the extension at the last dot, so "report.v2.pdf" shows as "report.v2". The
            // name must contain a dot, since lastIndexOf returns -1 otherwise and substring(0, -1)
            // throws.
            String fileNameWithoutExtn = AppState.getInstance(getContext()).getOutputFiles().get(position).getName().substring(0,
                    AppState.getInstance(getContext()).getOutputFiles().get(position).getName().lastIndexOf('.'));


            holder.fileNameText.setText(fileNameWithoutExtn);
            // Default status text; the status branches below overwrite it.
            holder.statusText.setText(FileUtils.statusText(AppState.getInstance(getContext()).getOutputFiles().get(position).getStatus(), Objects.requireNonNull(getContext())));
            // a recycled row may still hold the viewer's click of a ready file; only status 4 sets it
            holder.itemView.setOnClickListener(null);
            // status 4: the file is ready
            if (AppState.getInstance(getContext()).getOutputFiles().get(position).getStatus() == 4) {
                // The date text is replaced a few lines down by the size, so a ready row shows its
                // size.
                holder.statusText.setText(AppState.getInstance(getContext()).getOutputFiles().get(position).getDateText());
                holder.statusText.setTextColor(getResources().getColor(R.color.gray_text));
                // Ready rows hide both progress bars and the percent text.
                holder.convertProgressBar.setVisibility(View.INVISIBLE);
                holder.downloadProgressBar.setVisibility(View.INVISIBLE);
                holder.progressText.setVisibility(View.INVISIBLE);
                holder.statusText.setText(AppState.getInstance(getContext()).getOutputFiles().get(position).getSize());
                // set pdf icon
                holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_pdf_gray));
                //show drop down icon
                holder.dropDownIcon.setVisibility(View.VISIBLE);
                // Invisible rather than gone, so the row layout keeps the button's space.
                holder.tryAgainButton.setVisibility(View.INVISIBLE);
                holder.dropDownLayout.setVisibility(View.VISIBLE);
                // The drop down shows its pressed icon, then after 30 ms restores it and opens the
                // menu, so the pressed state is visible briefly.
                holder.dropDownLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Set before the menu opens because every menu action reads
                        // selectedPosition.
                        selectedPosition = position;
                        holder.dropDownIcon.setVisibility(View.INVISIBLE);
                        holder.dropDownMenuIcon.setVisibility(View.VISIBLE);
                        new Handler(getContext().getMainLooper()).postDelayed(new Runnable(){
                            @Override
                            public void run(){
                                holder.dropDownIcon.setVisibility(View.VISIBLE);
                                holder.dropDownMenuIcon.setVisibility(View.INVISIBLE);
                                showItemMenu(AppState.getInstance(getContext()).getOutputFiles().get(position));
                            }
                        },30);
                    }
                });
                // A long press opens the same menu as the drop down.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        selectedPosition = position;
                        showItemMenu(AppState.getInstance(getContext()).getOutputFiles().get(position));
                        // Returning true consumes the long press, so the view's click listener
                        // (the viewer) does not fire on release as well.
                        return true;
                    }
                });

                //call the pdf renderer
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the viewer with the bind-time position as the position extra; the
                        // viewer receives only that index.
                        Intent intent = new Intent(getActivity(), PdfRenderActivity.class);
                        intent.putExtra("position",position);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        Objects.requireNonNull(getActivity()).startActivity(intent);
                    }
                });
            }

            // failed or canceled files (status 5 to 9)
            //if download failed, show try again button
            if (AppState.getInstance(getContext()).getOutputFiles().get(position).getStatus() == 6 || AppState.getInstance(getContext()).getOutputFiles().get(position).getStatus() == 5 || AppState.getInstance(getContext()).getOutputFiles().get(position).getStatus() == 7
                    || AppState.getInstance(getContext()).getOutputFiles().get(position).getStatus() == 8 || AppState.getInstance(getContext()).getOutputFiles().get(position).getStatus() == 9) {
                // Red status text marks statuses 5–9 as ended without a finished file.
                holder.statusText.setText(FileUtils.statusText(AppState.getInstance(getContext()).getOutputFiles().get(position).getStatus(), getContext()));
                holder.statusText.setTextColor(getResources().getColor(R.color.red));
                holder.convertProgressBar.setVisibility(View.INVISIBLE);
                holder.downloadProgressBar.setVisibility(View.INVISIBLE);
                holder.progressText.setVisibility(View.INVISIBLE);
                //if download was canceled show try again button
                if(AppState.getInstance(getContext()).getOutputFiles().get(position).getStatus() == 9){
                    // Try again appears only for status 9, the status a canceled download is set
                    // to.
                    holder.tryAgainButton.setVisibility(View.VISIBLE);
                    holder.tryAgainButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedPosition = position;
                            // Spins the button once about its center over 300 ms as tap feedback.
                            RotateAnimation rotate = new RotateAnimation(0, 360,
                                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                            rotate.setDuration(300);
                            holder.tryAgainButton.startAnimation(rotate);
                            // Status 3 marks the file as downloading again and is stored at once,
                            // so a rebind shows the download layout.
                            AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).setStatus(3);
                            settings.updateOutputFile(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition));

                            Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                                    .putCustomAttribute("Try again (UI)","List")
                                    .putCustomAttribute("Try again (Status)","Download failed"));
                            // Same event in both analytics services; the UI source "List" tells it
                            // apart from the context menu's try again.
                            Bundle eventTryBundle = FileUtils.buildBundle("Try_again_UI","List","Try_again_Status","Download failed");
                            analytics.logEvent("A_UI_Actions", eventTryBundle);

                            // schedule the download again
                            new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
                                @Override
                                public void run() {

                                    // Runs 200 ms after the tap on the main looper, while the spin
                                    // is still playing, then refreshes the list to show the new
                                    // status.
                                    retryScheduler = new RetryScheduler(getContext());
                                    retryScheduler.scheduleDownloadWork();
                                    // update list
                                    refreshList();
                                }
                            }, 200);
                        }
                    });

                    // Status 9 rows still open a menu, which for status 9 offers try again and
                    // remove.
                    holder.dropDownIcon.setVisibility(View.VISIBLE);
                    holder.dropDownLayout.setVisibility(View.VISIBLE);
                    holder.dropDownLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedPosition = position;
                            holder.dropDownIcon.setVisibility(View.INVISIBLE);
                            holder.dropDownMenuIcon.setVisibility(View.VISIBLE);
                            new Handler(getContext().getMainLooper()).postDelayed(new Runnable(){
                                @Override
                                public void run(){
                                    holder.dropDownIcon.setVisibility(View.VISIBLE);
                                    holder.dropDownMenuIcon.setVisibility(View.INVISIBLE);
                                    showItemMenu(AppState.getInstance(getContext()).getOutputFiles().get(position));
                                }
                            },30);
                        }
                    });
                    // Returns false, unlike the ready row, so the long press is not consumed.
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            selectedPosition = position;
                            showItemMenu(AppState.getInstance(getContext()).getOutputFiles().get(position));
                            return false;
                        }
                    });
                    // set pdf icon red
                    holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_pdf_red));
                }else {
                    // Other failures get no try again; clearing its listener keeps a recycled row
                    // from firing an earlier one.
                    holder.tryAgainButton.setVisibility(View.GONE);
                    holder.tryAgainButton.setOnClickListener(null);
                    holder.dropDownIcon.setVisibility(View.VISIBLE);
                    holder.dropDownLayout.setVisibility(View.VISIBLE);
                    holder.dropDownLayout.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            selectedPosition = position;
                            holder.dropDownIcon.setVisibility(View.INVISIBLE);
                            holder.dropDownMenuIcon.setVisibility(View.VISIBLE);
                            new Handler(getContext().getMainLooper()).postDelayed(new Runnable(){
                                @Override
                                public void run(){
                                    holder.dropDownIcon.setVisibility(View.VISIBLE);
                                    holder.dropDownMenuIcon.setVisibility(View.INVISIBLE);
                                    showItemMenu(AppState.getInstance(getContext()).getOutputFiles().get(position));
                                }
                            },30);
                        }
                    });
                    holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            selectedPosition = position;
                            showItemMenu(AppState.getInstance(getContext()).getOutputFiles().get(position));
                            return false;
                        }
                    });
                    // Red icon for failed rows, the same as for canceled ones.
                    holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_pdf_red));
                }
            }
            //if file is still uploading, converting or downloading then display this layout
            if (AppState.getInstance(getContext()).getOutputFiles().get(position).getStatus() == 1 || AppState.getInstance(getContext()).getOutputFiles().get(position).getStatus() == 2 || AppState.getInstance(getContext()).getOutputFiles().get(position).getStatus() == 3) {
                // In-progress rows: gray text, no try again and no drop down.
                holder.statusText.setText(FileUtils.statusText(AppState.getInstance(getContext()).getOutputFiles().get(position).getStatus(), getContext()));
                holder.statusText.setTextColor(getResources().getColor(R.color.gray_text));
                holder.tryAgainButton.setVisibility(View.GONE);
                holder.dropDownIcon.setVisibility(View.INVISIBLE);
                // Gone takes the drop down out of the layout, so only a long press opens the
                // cancel menu.
                holder.dropDownLayout.setVisibility(View.GONE);
                // Status 2 waits on the server, so only the spinning convert bar shows.
                if (AppState.getInstance(getContext()).getOutputFiles().get(position).getStatus() == 2) { // if file waiting for server to convert
                    holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_pdf_red));
                    holder.convertProgressBar.setVisibility(View.VISIBLE);
                    holder.downloadProgressBar.setVisibility(View.INVISIBLE);
                    holder.progressText.setVisibility(View.INVISIBLE);
                }else if (AppState.getInstance(getContext()).getOutputFiles().get(position).getStatus() == 1){ // if file is still uploading
                    // Uploading rows show the last stored progress; when AppState's progress is 0
                    // the bar is not set and keeps its earlier value.
                    holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_pdf_red));
                    holder.convertProgressBar.setVisibility(View.INVISIBLE);
                    holder.downloadProgressBar.setVisibility(View.VISIBLE);
                    if (AppState.getInstance(getContext()).getProgress() != 0){
                        holder.downloadProgressBar.setProgress(AppState.getInstance(getContext()).getProgress());
                    }
                    holder.progressText.setVisibility(View.VISIBLE);

                }else { // file is downloading
                    // Status 3, downloading.
                    holder.fileIcon.setImageBitmap(BitmapFactory.decodeResource(getContext().getResources(), R.drawable.icon_pdf_red));
                    holder.convertProgressBar.setVisibility(View.INVISIBLE);
                    holder.downloadProgressBar.setVisibility(View.VISIBLE);
                    // A download always starts drawn at 0; progressReceiver then fills it through
                    // the holder stored in setViewHolder.
                    holder.downloadProgressBar.setProgress(0);
                    holder.progressText.setVisibility(View.VISIBLE);
                }
                // A long press opens the cancel menu for in-progress rows.
                holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        selectedPosition = position;
                        showItemMenu(AppState.getInstance(getContext()).getOutputFiles().get(position));
                        return false;
                    }
                });
            }
        }

        /**
         * Every row uses one layout; viewType is not used.
         */
        @NonNull
        @Override
        public ResultViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(getContext()).inflate(R.layout.recyclerview_item2, parent, false);
            return new ResultViewHolder(v);
        }

        /**
         * Only the file's status picks which menu opens. Every action in the menu works on
         * selectedPosition, so callers must set selectedPosition before calling this.
         */
        public void showItemMenu(final OutputFile outputFile){ //open menu dialog on hold or click

            // Statuses 1–3 get a cancel-only menu. The new status depends on the stage: uploading
            // 1 becomes 8, downloading 3 becomes 9, and converting 2, reaching the else branch,
            // becomes 7.
            if (outputFile.getStatus() == 1 || outputFile.getStatus() == 2 || outputFile.getStatus() == 3){ //cancel layout

                View cancelView = LayoutInflater.from(getContext()).inflate(R.layout.context_menu_dialog_cancel, null);
                final View cancel = cancelView.findViewById(R.id.action_cancel);
                final AlertDialog menuDialog = new AlertDialog.Builder(Objects.requireNonNull(getContext()), R.style.AppCompatAlertDialogStyle)
                        .setView(cancelView).create();
                menuDialog.show();

                cancel.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {


                        // The file at selectedPosition is read again at tap time, not the
                        // outputFile passed in.
                        if (AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).getStatus() == 1) {
                            AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).setStatus(8);

                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Cancelled","Uploading"));
                            Bundle eventConBundle = FileUtils.buildBundle("Cancelled","Uploading",null,null);
                            analytics.logEvent("A_Conversions", eventConBundle);

                            // Subscribed users also get a copy of the event under the paid event
                            // name.
                            if (settings.isUserSubscribed()){
                                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                        .putCustomAttribute("Cancelled","Uploading"));
                                Bundle eventPaidBundle = FileUtils.buildBundle("Cancelled","Uploading",null,null);
                                analytics.logEvent("A_Conversions_Paid", eventPaidBundle);
                            }

                        } else if(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).getStatus() == 3)
                        {
                            AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).setStatus(9);
                            AppState.getInstance(getContext()).setConverting(true);
                            AppState.getInstance(getContext()).setProgress(0);
                            // A canceled download also resets the shared progress to 0 and cancels
                            // all WorkManager work tagged download_worker, scheduled or running.
                            WorkManager.getInstance().cancelAllWorkByTag("download_worker"); //cancel the download work

                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Cancelled","Downloading"));
                            Bundle eventConBundle = FileUtils.buildBundle("Cancelled","Downloading",null,null);
                            analytics.logEvent("A_Conversions", eventConBundle);

                            if (settings.isUserSubscribed()){
                                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                        .putCustomAttribute("Cancelled","Downloading"));
                                Bundle eventPaidBundle = FileUtils.buildBundle("Cancelled","Downloading",null,null);
                                analytics.logEvent("A_Conversions_Paid", eventPaidBundle);
                            }
                        } else {
                            // Any other in-progress status, which here is 2, counts as a canceled
                            // conversion.
                            AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).setStatus(7);

                            Answers.getInstance().logCustom(new CustomEvent("Conversions")
                                    .putCustomAttribute("Cancelled","Converting"));
                            Bundle eventConBundle = FileUtils.buildBundle("Cancelled","Converting",null,null);
                            analytics.logEvent("A_Conversions", eventConBundle);

                            if (settings.isUserSubscribed()){
                                Answers.getInstance().logCustom(new CustomEvent("Conversions Paid")
                                        .putCustomAttribute("Cancelled","Converting"));
                                Bundle eventPaidBundle = FileUtils.buildBundle("Cancelled","Converting",null,null);
                                analytics.logEvent("A_Conversions_Paid", eventPaidBundle);
                            }
                        }

                        //update data base and settings
                        settings.updateOutputFile(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition)); // updating an item
                        // The changed status is stored and the file-canceled flag set, then the
                        // refresh switches the row to the failed look.
                        settings.setFileCanceled(true);

                        refreshList(); // refresh the list view, update ui etc
                        menuDialog.dismiss();
                    }
                });
            }

            // Failed or canceled statuses other than 9 only offer remove.
            if (outputFile.getStatus() == 6 || outputFile.getStatus() == 5 || outputFile.getStatus() == 7 || outputFile.getStatus() == 8){ // if status is failed
                View view = LayoutInflater.from(getContext()).inflate(R.layout.context_menu_dialog_remove, null);
                final View remove = view.findViewById(R.id.action_remove_from_list);
                final AlertDialog menuDialog = new AlertDialog.Builder(Objects.requireNonNull(getContext()), R.style.AppCompatAlertDialogStyle)
                        .setView(view).create();
                menuDialog.show();

                //remove from list view
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppState.getInstance(getContext()).getOutputFiles().size() > 0){
                            // Deletes the stored record by task id, then the list entry at
                            // selectedPosition; the size check skips both on an empty list.
                            settings.deleteOutputFileByTaskId(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition));
                            AppState.getInstance(getContext()).getOutputFiles().remove(selectedPosition);
                        }
                        refreshList(); // refresh the list view, update ui etc
                        menuDialog.dismiss();
                    }
                });
            }

            // Status 9 offers try again and remove; this dialog is built without the custom style.
            if (outputFile.getStatus() == 9){ // if download is canceled
                View view = LayoutInflater.from(getContext()).inflate(R.layout.context_menu_dialog_tryagain_remove, null);
                final View remove = view.findViewById(R.id.action_remove_from_list);
                final View tryAgain = view.findViewById(R.id.action_try_again);
                final View tryAgainIcon = view.findViewById(R.id.action_try_again_ui);
                final AlertDialog menuDialog = new AlertDialog.Builder(Objects.requireNonNull(getContext()))
                        .setView(view).create();
                menuDialog.show();

                tryAgain.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        RotateAnimation rotate = new RotateAnimation(0, 360,
                                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                        rotate.setDuration(300);
                        tryAgainIcon.startAnimation(rotate);
                        // The same retry path as the row button: status 3, stored, then download
                        // work scheduled 200 ms later and the list refreshed.
                        AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).setStatus(3);
                        settings.updateOutputFile(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition));

                        Answers.getInstance().logCustom(new CustomEvent("UI Actions")
                                .putCustomAttribute("Try again (UI)","Context menu")
                                .putCustomAttribute("Try again (Status)","Download failed"));
                        Bundle eventTryBundle = FileUtils.buildBundle("Try_again_UI","Context menu","Try_again_Status","Download failed");
                        analytics.logEvent("A_UI_Actions", eventTryBundle);

                        // schedule the download again
                        new Handler(getContext().getMainLooper()).postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                retryScheduler = new RetryScheduler(getContext());
                                retryScheduler.scheduleDownloadWork();

                                // update list
                                refreshList();
                            }
                        }, 200);

                        // The menu closes at once; the delayed post still runs after it is gone.
                        menuDialog.dismiss();
                    }
                });

                //remove from list view
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same removal as in the failed menu, with the record deleted by task id.
                        if (AppState.getInstance(getContext()).getOutputFiles().size() > 0){
                            settings.deleteOutputFileByTaskId(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition));
                            AppState.getInstance(getContext()).getOutputFiles().remove(selectedPosition);
                        }
                        refreshList(); // refresh the list view, update ui etc
                        menuDialog.dismiss();
                    }
                });
            }



            // Ready files get the full menu: view, open, share, rename, remove, delete and
            // details.
            if (outputFile.getStatus() == 4){ // if status is done
                View view = LayoutInflater.from(getContext()).inflate(R.layout.context_menu_dialog, null);
                final View viewAction = view.findViewById(R.id.action_view);
                final View open = view.findViewById(R.id.action_open);
                final View share = view.findViewById(R.id.action_share);
                final View rename = view.findViewById(R.id.action_rename);
                final View remove = view.findViewById(R.id.action_remove_from_list);
                final View delete = view.findViewById(R.id.action_delete);
                final View details = view.findViewById(R.id.action_details);
                final AlertDialog menuDialog = new AlertDialog.Builder(Objects.requireNonNull(getContext()), R.style.AppCompatAlertDialogStyle)
                        .setView(view).create();
                menuDialog.show();

                //view pdf file via pdf renderer
                viewAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(getActivity(), PdfRenderActivity.class);
                        // Passes selectedPosition as the position extra, as the row click passes
                        // its bind position.
                        intent.putExtra("position",selectedPosition);
                        startActivity(intent);
                        menuDialog.dismiss();
                    }
                });

                //Open the file into an app
                open.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent();
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        intent.setAction(Intent.ACTION_VIEW);
                        // getUri holds a file path here, so a File is built from it.
                        File mFile = new File(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).getUri());
                        // set uri for file, the authority comes from the manifest
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            Uri pdfURI = FileProvider.getUriForFile(getActivity(), Objects.requireNonNull(getActivity()).getPackageName() + ".fileprovider", mFile);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.setDataAndType(pdfURI, "application/pdf");
                        } else {
                            Uri pdfURI = Uri.fromFile(mFile);
                            intent.setDataAndType(pdfURI, "application/pdf");
                        }
                        Intent pdfOpenintent = Intent.createChooser(intent, getContext().getString(R.string.open_file));
                        // Checks for a handler first; a toast replaces the chooser when no app can
                        // open PDFs.
                        boolean isIntentSafe = getContext().getPackageManager().queryIntentActivities(pdfOpenintent, 0).size() > 0;
                        if (isIntentSafe) {
                            startActivity(pdfOpenintent);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.no_app_installed), Toast.LENGTH_LONG).show();
                        }
                        menuDialog.dismiss();
                    }
                });

                //share file to other Apps
                share.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Sends through ACTION_SEND; the URI goes into EXTRA_STREAM as well as the
                        // data, with the same API split as open.
                        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                        intent.setType("application/pdf");
                        File mFile = new File(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).getUri());
                        Uri pdfURI;
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            pdfURI = FileProvider.getUriForFile(getActivity(), Objects.requireNonNull(getActivity()).getPackageName() + ".fileprovider", mFile);
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
                            intent.setDataAndType(pdfURI, "application/pdf");
                        } else {
                            pdfURI = Uri.fromFile(mFile);
                            intent.setDataAndType(pdfURI, "application/pdf");
                        }
                        intent.putExtra(Intent.EXTRA_STREAM, pdfURI);
                        Intent pdfSendintent = Intent.createChooser(intent, getContext().getString(R.string.complete_action_using));
                        boolean isIntentSafe = getContext().getPackageManager().queryIntentActivities(pdfSendintent, 0).size() > 0;
                        if (isIntentSafe) {
                            startActivity(pdfSendintent);
                        } else {
                            Toast.makeText(getContext(), getString(R.string.no_send_activity), Toast.LENGTH_LONG).show();
                        }
                        menuDialog.dismiss();
                    }
                });

                //rename file, both the file on the device and its record in the database
                rename.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The menu closes before the rename dialog opens.
                        menuDialog.dismiss();
                        View view = LayoutInflater.from(getContext()).inflate(R.layout.rename_dialog, null);
                        final EditText editText = view.findViewById(R.id.rename_edittext);

                        // By default rename edit text view has the file name without extension
                        String oldName = AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).getName().substring(0,
                                AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).getName().lastIndexOf('.'));
                        // Prefills the name without its extension; the rename adds ".pdf" back.
                        editText.setText(oldName);

                        final AlertDialog renameDialog = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                                .setView(view)
                                .setNegativeButton(getString(R.string.cancel), null)
                                .setPositiveButton(getString(R.string.ok), null).create();

                        // The positive button's listener is replaced after show, so pressing OK no
                        // longer closes the dialog by itself; the code below decides when to
                        // dismiss.
                        renameDialog.show();
                        renameDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                //check if file name exist or previous name is written in edit text view
                                if (FileUtils.fileExists(editText.getText().toString(), getContext()) && !oldName.equals(editText.getText().toString())) {
                                    Toast.makeText(getContext(), getString(R.string.filename_exists), Toast.LENGTH_SHORT).show();
                                } else {
                                    // check if there is a different name input
                                    if (!oldName.equals(editText.getText().toString())) {
                                        //make a copy of the item with the previous path, to update rename item in the database
                                        OutputFile fileCopy = new OutputFile();
                                        // the old name is the key for updateOutputFileByName
                                        String oldFileName = AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).getName();
                                        // Snapshot of the file taken before any change, so a
                                        // failed rename can copy every field back.
                                        FileUtils.copyItem(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition), fileCopy);
                                        // get file from existing path
                                        File file = new File(fileCopy.getUri());
                                        //rename file in the OutputFile with the new name
                                        AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).setName(editText.getText().toString() + ".pdf");
                                        // directory for the new file
                                        File documentsDir = PdfServiceClient.getDocumentsDirectory(getContext());
                                        // With a null documents directory nothing moves on disk; a
                                        // toast reports it and the dialog closes.
                                        if (documentsDir != null) {
                                            // Example: old name "report.pdf" and typed "summary"
                                            // give "summary.pdf" inside the documents directory.
                                            File newFile = new File(documentsDir, AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).getName());
                                            // rename the file on the device first; if that fails, the item keeps its old name and
                                            // path, its record is left alone and the dialog stays open
                                            if (!file.renameTo(newFile)) {
                                                // Restores every field from the snapshot and returns
                                                // before dismiss, so the user can try another name.
                                                FileUtils.copyItem(fileCopy, AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition));
                                                Toast.makeText(getContext(), getString(R.string.oops_wroing), Toast.LENGTH_LONG).show();
                                                return;
                                            }
                                            // The path is updated only after the move on disk has
                                            // succeeded.
                                            AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).setUri(newFile.getPath());
                                            //rename in the database, by the old name when there is no extra info, else by the file id
                                            if (AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).getExtraInfo().equals("")) {
                                                // Records without extra info are found by their old
                                                // name, captured before setName.
                                                settings.updateOutputFileByName(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition), oldFileName); // update using old name
                                            } else {
                                                settings.updateOutputFile(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition)); // update using file id
                                            }
                                            //scan new file and update new name, update the record
                                            MediaScannerConnection.scanFile(getContext(), new String[]{newFile.getPath()}, new String[]{"application/pdf"}, null);
                                            //remove previous file/scan previous file
                                            MediaScannerConnection.scanFile(getContext(), new String[]{file.getPath()}, new String[]{"application/pdf"}, null);
                                            //refresh list after renaming
                                            refreshList();
                                        } else {
                                            Toast.makeText(getContext(), getString(R.string.storage_not_available), Toast.LENGTH_LONG).show();
                                        }
                                    }
                                    // Reached after a successful rename, a null documents
                                    // directory or an unchanged name, which simply closes the
                                    // dialog.
                                    renameDialog.dismiss();
                                }
                            }
                        });
                    }
                });

                //remove from list view
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (AppState.getInstance(getContext()).getOutputFiles().size() > 0){
                            // Ready files are removed by name; the file on disk stays.
                            settings.deleteOutputFileByName(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition));
                            AppState.getInstance(getContext()).getOutputFiles().remove(selectedPosition);
                        }
                        refreshList(); // refresh the list view, update ui etc
                        menuDialog.dismiss();
                    }
                });

                //delete the file with an option to restore the file, we actually delete the file via snack bar method
                delete.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Copy kept for the callbacks below, since the list entry is removed at
                        // once.
                        final OutputFile deleted = new OutputFile();
                        FileUtils.copyItem(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition), deleted);
                        AppState.getInstance(getContext()).getOutputFiles().remove(selectedPosition); //remove from the original list
                        // The record is deleted now; the undo action inserts it again.
                        settings.deleteOutputFileByName(deleted);
                        refreshList(); //refresh list

                        // Snack bar to delete item
                        Snackbar snackbar = Snackbar.make(coordinatorLayout, getString(R.string.file_deleted), Snackbar.LENGTH_SHORT);
                        // Undo puts the copy back at selectedPosition in the list and inserts its
                        // record again.
                        snackbar.setAction(getString(R.string.undo), new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppState.getInstance(getContext()).getOutputFiles().add(selectedPosition, deleted);
                                settings.insertOutputFile(deleted); //inserts file back
                                refreshList();
                            }});
                        snackbar.show();
                        // The callback is added after show and still receives the dismiss event.
                        snackbar.addCallback(new Snackbar.Callback() {
                            @Override
                            public void onDismissed(Snackbar sb, int event) {
                                super.onDismissed(sb, event);
                                // Any dismissal other than the undo action, such as timeout, swipe
                                // or replacement by another snackbar, deletes the file on disk,
                                // deletes the record by name again and rescans the path so the
                                // media store drops it.
                                if (event != Snackbar.Callback.DISMISS_EVENT_ACTION) {
                                    File output = new File(deleted.getUri());
                                    output.delete();
                                    settings.deleteOutputFileByName(deleted);
                                    // Exceptions from the scan are swallowed; the file is already
                                    // deleted by then.
                                    try {
                                        //method to automatically remove the files from the MediaStore
                                        MediaScannerConnection.scanFile(getContext().getApplicationContext(), new String[]{output.getPath()}, new String[]{"application/pdf"}, null);
                                    } catch (Exception e) {
                                        //do nothing here
                                    }
                                }
                            }
                        });
                        menuDialog.dismiss();
                    }
                });

                //show details, size, path etc
                details.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Shows the name, size, path and date of the file at selectedPosition in a
                        // read-only dialog.
                        menuDialog.dismiss();
                        View detailsView = LayoutInflater.from(getContext()).inflate(R.layout.details_dialog, null);
                        TextView name = detailsView.findViewById(R.id.details_file_name);
                        TextView fileSize = detailsView.findViewById(R.id.details_file_size);
                        TextView path = detailsView.findViewById(R.id.details_file_path);
                        TextView modified = detailsView.findViewById(R.id.details_last_modified);
                        name.setText(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).getName());
                        fileSize.setText(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).getSize());
                        path.setText(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).getUri());
                        modified.setText(AppState.getInstance(getContext()).getOutputFiles().get(selectedPosition).getDateText());

                        final AlertDialog dialog = new AlertDialog.Builder(getContext(), R.style.AppCompatAlertDialogStyle)
                                .setView(detailsView)
                                .setPositiveButton(getString(R.string.ok), null).create();
                        dialog.show();

                        // OK's listener only dismisses the dialog.
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                dialog.dismiss();
                            }
                        });
                    }
                });
            }
        }
    }

    /**
     * Holds one row's views. The fields are private, but the enclosing fragment and adapter read
     * them directly, and the progress receiver writes to the holder stored on a file.
     */
    public class ResultViewHolder extends RecyclerView.ViewHolder{
        private TextView fileNameText, statusText, progressText;
        private ProgressBar convertProgressBar, downloadProgressBar;
        private ImageView fileIcon;
        private ImageView tryAgainButton;
        private ImageView dropDownIcon, dropDownMenuIcon;
        private LinearLayout dropDownLayout;

        //references to associated views for a given recyclerview position
        public ResultViewHolder(View itemView) {

            // Looks up each row view once, so binding does not search the layout again.
            super(itemView);
                fileNameText = itemView.findViewById(R.id.filename_textview);
                statusText = itemView.findViewById(R.id.file_status_textview);
                convertProgressBar = itemView.findViewById(R.id.progress_bar3);
                // progress_bar2 is the download bar whose progress is set; progress_bar3 is the
                // convert bar shown for status 2.
                downloadProgressBar = itemView.findViewById(R.id.progress_bar2);
                fileIcon = itemView.findViewById(R.id.file_icon);
                tryAgainButton = itemView.findViewById(R.id.try_again);
                dropDownIcon = itemView.findViewById(R.id.drop_down_icon);
                dropDownMenuIcon = itemView.findViewById(R.id.clicked_drodown_menu);
                dropDownLayout = itemView.findViewById(R.id.drop_down_layout);
                progressText = itemView.findViewById(R.id.progress_bar_text);
        }
    }
}
