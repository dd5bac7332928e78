/*
 * Shows one downloaded tab whose eight buttons play sound files kept under the app's files
 * directory for that tab id. newInstance stores the id in the fragment arguments, and onCreate
 * reads it back. onCreateView then gives all eight buttons one shared touch listener and wires a
 * delete button. The touch listener relies on the hosting MainActivity for its media player pool,
 * the shared press start time and the telolet counter. setUserVisibleHint stops every sound when
 * the shown page is hidden, and onAttach requires the host to implement
 * OnFragmentInteractionListener.
 */
package id.tormenex.klaksonteloletbus;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link FragmentDownloadedTelolet.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link FragmentDownloadedTelolet#newInstance} factory method to
 * create an instance of this fragment.
 */
public class FragmentDownloadedTelolet extends Fragment {
    /**
     * Tag used for this fragment's log lines.
     */
    private static String TAG = "FragmentDownloadedTelolet";
    private static final String ARG_ID_TELOLET = "idTelolet";

    /**
     * Tab id that names both the folder and the file prefix of this tab's sounds; toString also
     * returns it.
     */
    private String idTelolet;

    /**
     * Set in onAttach and cleared in onDetach; onButtonPressed forwards only while it is set.
     */
    private OnFragmentInteractionListener mListener;

    public FragmentDownloadedTelolet() {
        // Required empty public constructor
    }
    public static FragmentDownloadedTelolet newInstance(String idTelolet) {
        FragmentDownloadedTelolet fragment = new FragmentDownloadedTelolet();
        Bundle args = new Bundle();
        args.putString(ARG_ID_TELOLET, idTelolet);
        fragment.setArguments(args);

        // The arguments keep the id for a fragment that Android rebuilds; onCreate reads it back.
        fragment.idTelolet = idTelolet;
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments set by newInstance survive when the system recreates the fragment through the
        // empty constructor, so the id is restored from them here.
        if (getArguments() != null) {
            Log.d(TAG,"NO Arguments specified");
            idTelolet = getArguments().getString(ARG_ID_TELOLET);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_downloaded_telolet, container, false);
        ImageButton telolet1 = (ImageButton) rootView.findViewById(R.id.button1);
        ImageButton telolet2 = (ImageButton) rootView.findViewById(R.id.button2);
        ImageButton telolet3 = (ImageButton) rootView.findViewById(R.id.button3);
        ImageButton telolet4 = (ImageButton) rootView.findViewById(R.id.button4);
        ImageButton telolet5 = (ImageButton) rootView.findViewById(R.id.button5);
        ImageButton telolet6 = (ImageButton) rootView.findViewById(R.id.button6);
        ImageButton telolet7 = (ImageButton) rootView.findViewById(R.id.button7);
        ImageButton telolet8 = (ImageButton) rootView.findViewById(R.id.button8);
        // One listener serves all eight buttons and tells them apart by each view's tag, which
        // must parse as an integer.
        View.OnTouchListener myTouchListener = new View.OnTouchListener() {

            public boolean onTouch(View v, MotionEvent event) {

                try {
                    // Keeps the pressed look while the finger is down; a failure here is only
                    // logged, and the sound still plays.
                    v.setPressed(true);
                }
                catch (Exception e) {
                    Log.e(TAG,e.toString());
                }
                MainActivity parent = (MainActivity) getActivity();

                int tag = Integer.parseInt(v.getTag().toString());
                // Tags are zero-based and file names one-based: tag 0 with idTelolet "3" gives
                // files/KlaksonTelolet/tab3/tab3_sound1.ogg.
                int idButton = tag+1;
                String completePath = parent.getApplicationContext().getFilesDir() + "/KlaksonTelolet/tab" + idTelolet +"/tab"+idTelolet+"_sound" + idButton + ".ogg";

                // Returning true on DOWN makes the button receive the rest of the gesture,
                // including the UP or CANCEL that stops the sound.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    parent.mediaPlayerPool.play(completePath);
                    // startPress and lastButton live in the activity, so both fragments share one
                    // press time.
                    parent.startPress[0] = System.currentTimeMillis();
                    parent.lastButton = idButton;
                    return true;
                }
                else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    // Stops by the same path that was played, so the pool can match the player.
                    parent.mediaPlayerPool.stop(completePath);
                    // Count a telolet only when the button was held long enough
                    if((System.currentTimeMillis() - parent.startPress[0]) >= 500L){
                        // Example: pressed at 1000 ms and released at 1600 ms counts once;
                        // released at 1300 ms does not.
                        parent.addTeloletCount();
                        parent.startPress[0] = System.currentTimeMillis();
                    }
                }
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

        ImageButton deleteThisTab = (ImageButton) rootView.findViewById(R.id.deletethis);
        // Deleting passes this tab's id to the activity, which does the removal.
        deleteThisTab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) getActivity()).deleteDownloadedTab(idTelolet);
            }
        });

        return rootView;
    }

    @Override
    public String toString() {
        // Returns the bare id, or null if it was never set.
        return this.idTelolet;

    }

    /**
     * Forwards the uri to the host only while attached.
     */
    public void onButtonPressed(Uri uri) {
        if (mListener != null) {
            mListener.onFragmentInteraction(uri);
        }
    }
    @Override
    public void setUserVisibleHint(boolean isFragmentVisible) {
        super.setUserVisibleHint(isFragmentVisible);
        MainActivity parent = (MainActivity) getActivity();

        // isVisible is true only while the fragment is added and shown, so the shared pool is
        // stopped just when a page on screen is being hidden.
        if (this.isVisible() && !isFragmentVisible) {

            parent.mediaPlayerPool.stopAll();
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement the interface; any other context throws at attach time.
        if (context instanceof OnFragmentInteractionListener) {
            mListener = (OnFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference stops the fragment from holding the detached activity.
        mListener = null;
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
