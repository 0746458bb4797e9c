/*
 * Intro page fragment that inflates the z_intropage_two layout without attaching it and returns it
 * as the page view; it holds no state.
 */
package app.intro;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.briteria.pro.R;

public class IntroPageTwoFragment extends Fragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState){
        View view = inflater.inflate(R.layout.z_intropage_two, container, false);
        return view;
    }
}
