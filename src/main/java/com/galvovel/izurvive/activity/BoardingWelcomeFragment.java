package com.galvovel.izurvive.activity;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Bind;
import butterknife.ButterKnife;

import com.galvovel.ginfo.pubg.R;

public class BoardingWelcomeFragment extends BaseFragment {

    @Bind(R.id.boarding_welcome_line1_tv)
    protected TextView boardingWelcomeLine1Tv;
    @Bind(R.id.boarding_welcome_line2_iv)
    protected ImageView boardingWelcomeLine2Iv;
    @Bind(R.id.boarding_welcome_line2_tv)
    protected TextView boardingWelcomeLine2Tv;
    @Bind(R.id.boarding_welcome_line3_iv)
    protected ImageView boardingWelcomeLine3Iv;
    @Bind(R.id.boarding_welcome_line3_tv)
    protected TextView boardingWelcomeLine3Tv;
    @Bind(R.id.boarding_welcome_line4_iv)
    protected ImageView boardingWelcomeLine4Iv;
    @Bind(R.id.boarding_welcome_line4_tv)
    protected TextView boardingWelcomeLine4Tv;
    @Bind(R.id.boarding_welcome_line5_iv)
    protected ImageView boardingWelcomeLine5Iv;
    @Bind(R.id.boarding_welcome_line5_tv)
    protected TextView boardingWelcomeLine5Tv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.boarding_welcome_fragment, container, false);
        ButterKnife.bind(this, root);

        boardingWelcomeLine1Tv.setText(getString(R.string.boarding_welcome_line1, getString(R.string.game_name)));

        boardingWelcomeLine2Iv.setVisibility(View.GONE);
        boardingWelcomeLine2Tv.setVisibility(View.GONE);
        boardingWelcomeLine3Iv.setVisibility(View.GONE);
        boardingWelcomeLine3Tv.setVisibility(View.GONE);
        boardingWelcomeLine4Iv.setVisibility(View.VISIBLE);
        boardingWelcomeLine4Tv.setVisibility(View.VISIBLE);
        boardingWelcomeLine5Iv.setVisibility(View.VISIBLE);
        boardingWelcomeLine5Tv.setVisibility(View.VISIBLE);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Unbinding nulls all nine view fields, so none of them may be used after this point.
        ButterKnife.unbind(this);
    }

}
