/*
 * Reuses the forgot-password screen unchanged, differing only in getFragmentName, which reports
 * this class's simple name instead of the forgot-password tag.
 */
package com.pelvivio.passport.fragments;

public class ResetPwdFragment extends ForgotPwdFragment {
    public static final String TAG = ResetPwdFragment.class.getSimpleName();

    public static ResetPwdFragment newInstance(AbsForgotPwdFragment.Arguments arguments) {
        ResetPwdFragment fragment = new ResetPwdFragment();

        if (null != arguments) {
            fragment.setArguments(arguments.get());
        }

        return fragment;
    }

    @Override
    public String getFragmentName() {
        return ResetPwdFragment.TAG;
    }


}
