/*
 * Sign-in screen that switches to the terms-showing join variant and adds a consent line with two
 * tappable links. The line is built from its own format resource, the same link texts and the same
 * URL resources, paired by index through ClickableLinkHelper.
 */
package com.pelvivio.aps.runner.ui.view.account;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pelvivio.aps.c25k.R;
import com.pelvivio.passport.fragments.AbsJoinFragment;
import com.pelvivio.passport.fragments.AbsSignInFragment;
import com.pelvivio.passport.fragments.JoinFragment;
import com.pelvivio.passport.fragments.SignInFragment;

public class SignInTermsFragment extends SignInFragment {

    /**
     * A null argument still gets an empty Bundle, so the superclass always finds arguments.
     */
    public static SignInTermsFragment create(final AbsSignInFragment.Arguments args) {
        SignInTermsFragment fragment = new SignInTermsFragment();
        if (args != null) {
            fragment.setArguments(args.get());
        } else {
            fragment.setArguments(new Bundle());
        }
        return fragment;
    }

    /**
     * Without arguments, the switch goes to the plain JoinFragment. With arguments, it goes to
     * JoinTermsFragment.
     */
    @Override
    protected JoinFragment createDefaultJoinFragment() {
        return JoinFragment.newInstance();
    }

    @Override
    protected JoinFragment createJoinFragment(AbsJoinFragment.Arguments args) {
        return JoinTermsFragment.create(args);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Keeps the window size fixed when the keyboard opens. This overrides the resize mode set
        // by JoinTermsFragment for the shared activity window.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        TextView privacyPolicyLink = view.findViewById(R.id.privacy_policy_link);
        privacyPolicyLink.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.link_color));
        // These urls must stay in the same order as linkTexts. Each link text must also appear
        // verbatim in the formatted text, or its span cannot be placed.
        final String[] urls = {getString(R.string.http_term_of_use), getString(R.string.http_privacy_policy)};
        final String[] linkTexts = {
                "Active Network's Term of Use",
                "Privacy Policy."
        };
        final String format = getString(R.string.text_format_agree_sign_in);
        ClickableLinkHelper.create().applyLinks(getActivity(),
                privacyPolicyLink,
                new ClickableLinkHelper.LinkedText(format, linkTexts, urls)
        );
    }
}
