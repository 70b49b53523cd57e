/*
 * Join screen that switches to the terms-showing sign-in variant and adds a consent line with two
 * tappable links. The line is built from a format resource, two fixed link texts and two URL
 * resources, paired by index through ClickableLinkHelper.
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

public class JoinTermsFragment extends JoinFragment {

    /**
     * A null argument still gets an empty Bundle, so the superclass always finds arguments.
     */
    public static JoinTermsFragment create(final AbsJoinFragment.Arguments args) {
        JoinTermsFragment fragment = new JoinTermsFragment();
        if (args != null) {
            fragment.setArguments(args.get());
        } else {
            fragment.setArguments(new Bundle());
        }
        return fragment;
    }

    /**
     * Without arguments, the switch goes to the plain SignInFragment. With arguments, it goes to
     * SignInTermsFragment.
     */
    @Override
    protected SignInFragment createDefaultSignInFragment() {
        return SignInFragment.newInstance();
    }

    @Override
    protected SignInFragment createSignInFragment(AbsSignInFragment.Arguments args) {
        return SignInTermsFragment.create(args);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);


        // Resize mode shrinks the window when the keyboard opens. The setting applies to the whole
        // activity window, so SignInTermsFragment's different mode replaces it when that screen is
        // created.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        TextView privacyPolicyLink = view.findViewById(R.id.privacy_policy_link);
        privacyPolicyLink.setLinkTextColor(ContextCompat.getColor(getContext(), R.color.link_color));
        // These urls must stay in the same order as linkTexts. Each link text must also appear
        // verbatim in the formatted text, or its span cannot be placed.
        final String[] urls = {getString(R.string.http_term_of_use), getString(R.string.http_privacy_policy)};
        final String[] linkTexts = {
                "Active Network's Term of Use",
                "Privacy Policy."
        };
        final String format = getString(R.string.text_format_agree_create_account);
        ClickableLinkHelper.create().applyLinks(getActivity(),
                privacyPolicyLink,
                new ClickableLinkHelper.LinkedText(format, linkTexts, urls)
        );
    }
}
