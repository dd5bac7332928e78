/*
 * Shows the modifiable tab: eight buttons that each play either a built-in raw sound or a custom
 * URI the user picked, plus a button that opens the audio picker. One shared touch listener plays
 * a sound on press and stops it on release. A hold of 500 ms or more counts as a telolet, while a
 * run of quick short taps on one button opens the picker for that slot. Sound choices, the press
 * time and the counter live in the hosting MainActivity, and the tap streak lives in this
 * fragment's fields. setUserVisibleHint stops all sounds when the tab is hidden and shows a help
 * dialog the first time it becomes visible, remembered in the activity's preferences.
 */
package id.tormenex.klaksonteloletbus;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FragmentModTelolet.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FragmentModTelolet#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentModTelolet extends Fragment {


    /**
     * Set in onAttach and onResume, and cleared in onDetach, onPause and onStop.
     */
    private OnFragmentInteractionListener mListener;

    public FragmentModTelolet() {
        // Required empty public constructor
    }
    final static private String TAG = "FragmentModTelolet";
    /**
     * Tap streak state across touches. touchCount counts quick repeat taps. lastButton holds the
     * slot of the last short tap. lastPress holds the time of the last release.
     */
    private final int [] touchCount = new int[1];
    private final int [] lastButton = new int[1];
    private final long[] lastPress = new long[1];

    /**
     * Zero-based slot of the most recently touched button; the modthis button opens the picker for
     * it, so slot 0 is used before any touch.
     */
    int lastId = 0;

    public static FragmentModTelolet newInstance() {
        FragmentModTelolet fragment = new FragmentModTelolet();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        // -1 means no button yet, so the first short tap passes the same-button test; a fragment
        // built through the empty constructor keeps the default 0.
        fragment.lastButton[0] = -1;

        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only logs; this fragment takes no arguments.
        if (getArguments() != null) {
            Log.d( TAG,"No arguments specified");
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        System.out.println("MOD Loaded");
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_mod_telolet, container, false);
        ImageButton telolet1 = (ImageButton) rootView.findViewById(R.id.button1);
        ImageButton telolet2 = (ImageButton) rootView.findViewById(R.id.button2);
        ImageButton telolet3 = (ImageButton) rootView.findViewById(R.id.button3);
        ImageButton telolet4 = (ImageButton) rootView.findViewById(R.id.button4);
        ImageButton telolet5 = (ImageButton) rootView.findViewById(R.id.button5);
        ImageButton telolet6 = (ImageButton) rootView.findViewById(R.id.button6);
        ImageButton telolet7 = (ImageButton) rootView.findViewById(R.id.button7);
        ImageButton telolet8 = (ImageButton) rootView.findViewById(R.id.button8);
        ImageButton modthis = (ImageButton) rootView.findViewById(R.id.modthis);

        // Opens the picker for whichever slot was touched last.
        modthis.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MainActivity parent = (MainActivity) getActivity();
                parent.browseAudioFile(lastId);
            }
        });
        View.OnTouchListener myTouchListener = new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {
                try {
                    v.setPressed(true);
                }
                catch (Exception e){
                    e.printStackTrace();
                }
                MainActivity parent = (MainActivity) getActivity();

                // The tag is the zero-based slot index into customPlayerUriString, and idButton is
                // one-based for the raw resource name: tag 2 gives raw/tab1_sound3.
                int idAudio = Integer.parseInt(v.getTag().toString());
                int idButton = idAudio + 1;

                // Remembered so the modthis button knows which slot to replace.
                lastId = idAudio;

                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    // An empty slot falls back to the built-in sound; otherwise the URI the user
                    // picked plays.
                    if(parent.customPlayerUriString[idAudio] == null) {
                        String uriSound = "android.resource://id.tormenex.klaksonteloletbus/raw/tab1_sound"+idButton;
                        parent.mediaPlayerPool.play(uriSound);
                    }
                    else {
                        parent.mediaPlayerPool.play(parent.customPlayerUriString[idAudio]);
                    }
                    parent.startPress[0] = System.currentTimeMillis();

                }

                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Makes the same choice as on press, so stop gets the same key the pool
                    // played.
                    if(parent.customPlayerUriString[idAudio] == null) {
                        String uriSound = "android.resource://id.tormenex.klaksonteloletbus/raw/tab1_sound"+idButton;

                        parent.mediaPlayerPool.stop(uriSound);
                    }
                    else {
                        parent.mediaPlayerPool.stop(parent.customPlayerUriString[idAudio]);
                    }
                    Log.d("test","Time "+( System.currentTimeMillis() - parent.startPress[0]));
                    // A hold of 500 ms or more counts as a telolet and ends any tap streak.
                    if((System.currentTimeMillis() - parent.startPress[0]) >= 500L){
                        parent.addTeloletCount();
                        parent.startPress[0] = System.currentTimeMillis();
                        touchCount[0] = 0;
                    }
                    else {
                        // Quick repeated taps on the same button open the audio picker
                        if((lastButton[0] == -1 || lastButton[0] == idAudio) && parent.startPress[0] - lastPress[0] < 500L) {
                            touchCount[0]++;
                            if(touchCount[0]>=10 - 1) {

                                parent.browseAudioFile(idAudio);
                                touchCount[0] = 0;
                            }
                        }
                        else {
                            // A different button or a slow tap breaks the streak.
                            touchCount[0] = 0;

                        }
                        lastButton[0] = idAudio;
                        // Resetting startPress means a later release without a new press measures
                        // from here.
                        parent.startPress[0] = System.currentTimeMillis();
                    }

                    // Updated on every release, long or short, so the next press measures its gap
                    // from this point.
                    lastPress[0] = System.currentTimeMillis();

                }

                // Returns false for every action, which also lets the button's own touch handling
                // run.
                return false;
            }
        };

        telolet1.setOnTouchListener(myTouchListener);
        telolet2.setOnTouchListener(myTouchListener);
        telolet3.setOnTouchListener(myTouchListener);
        telolet4.setOnTouchListener(myTouchListener);
        telolet5.setOnTouchListener(myTouchListener);
        telolet6.setOnTouchListener(myTouchListener);
        telolet7.setOnTouchListener(myTouchListener);
        telolet8.setOnTouchListener(myTouchListener);

        return rootView;
    }

    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
        MainActivity parent = (MainActivity) getActivity();


        // Stops the shared pool when this shown page is being hidden.
        if (this.isVisible() && !isFragmentVisible) {
            parent.mediaPlayerPool.stopAll();
        }
        if (isFragmentVisible) {
            Activity activity = getActivity();
            if(activity!=null) {
                SharedPreferences sharedPref = activity.getPreferences(Context.MODE_PRIVATE);
                // Once this flag is true, the help dialog is never shown again for this activity's
                // preferences.
                boolean modHelpShown = sharedPref.getBoolean("mod_custom_shown_new",false);
                if(!modHelpShown) {

                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity()).create();
                    alertDialog.setTitle(getString(R.string.mod_audio_title));
                    alertDialog.setMessage(getString(R.string.mod_audio_message));
                    alertDialog.setIcon(R.drawable.megaphone);
                    alertDialog.show();

                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putBoolean("mod_custom_shown_new", true);

                    // commit writes the flag synchronously before this method returns.
                    editor.commit();
                }
            }
        }
    }

    @Override
    public void onAttach(Context context) {
        System.out.println("onAttach");
        super.onAttach(context);
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        System.out.println("onDetach");
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        System.out.println("onPause");
        super.onPause();
        // The listener is dropped while paused or stopped, and onResume restores it.
        mListener = null;
    }

    @Override
    public void onStop() {
        System.out.println("onStop");
        super.onStop();
        mListener = null;
    }

    @Override
    public void onResume() {
        System.out.println("onResume66");
        super.onResume();
        // Restores the listener from the current activity by a plain cast, without the instanceof
        // check that onAttach makes.
        mListener = (OnFragmentInteractionListener) getActivity();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
