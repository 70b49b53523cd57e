/*
 * Builds the email/password sign-in screen from a layout and view ids that the argument bundle can
 * override. It wires the screen's buttons to sign-in, Facebook sign-in, forgot-password, join and
 * privacy-policy actions, and validates input before signing in. The forgot, reset and join
 * actions first look for an existing fragment by tag and reuse it through addChildFragment.
 * Otherwise they create one from serialized arguments stored in this fragment's bundle. In
 * onResume, when both email and password arguments are present, they are filled in and submitted
 * automatically.
 */
package com.pelvivio.passport.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvivio.passport.ActivePassport;
import com.pelvivio.passport.R;

import util.EmailValidator;

public class SignInFragment extends AbsSignInFragment
{
    private static final String TAG = SignInFragment.class.getSimpleName();


    /**
     * The keyboard's Done action hides the keyboard and signs in, and returning true consumes the
     * event. Any other action returns false so the default handling runs.
     */
    protected TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener()
    {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
        {
            if (actionId == EditorInfo.IME_ACTION_DONE)
            {
                hideKeyboardFor(v);
                signIn();
                return true;
            }
            return false;
        }
    };


    public static SignInFragment newInstance()
    {
        return create(null);
    }

    /**
     * A null Arguments still gets an empty Bundle, so instances created here never have null
     * arguments.
     */
    public static SignInFragment create(Arguments args)
    {
        SignInFragment instance = new SignInFragment();
        if (args != null) instance.setArguments(args.get());
        else instance.setArguments(new Bundle());
        return instance;
    }


    @Override
    public String getFragmentName()
    {
        return SIGN_IN_TAG;
    }

    @Override
    protected boolean validateForm()
    {
        boolean error = false;
        String email = emailEditText.getText().toString();
        String password = passwordEditText.getText().toString();
        StringBuilder msg = new StringBuilder();

        if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password))
        {
            msg.append("\n").append(getResources().getString(R.string.dialog_missing_username_password));
            error = true;
        } else if (!EmailValidator.isValid(email))
        {
            msg.append("\n" + "Email").append(" " + getResources().getString(R.string.dialog_novalid_txt));
            error = true;
        }

        if (error) showError(getContext(), msg.toString());
        return !error;
    }

    @Override
    protected void resetPassword()
    {
        // Looks up an existing reset fragment by its tag and reattaches it. Only when none exists
        // is a new one built from the "reset_pwd_fragment_arguments" entry and shown under that
        // tag.
        AbsForgotPwdFragment fragment = (AbsForgotPwdFragment) getFragmentManager().findFragmentByTag(ResetPwdFragment.TAG);
        if (fragment != null)
        {
            addChildFragment(fragment);
        } else
        {
            fragment = ResetPwdFragment.newInstance(
                    (AbsForgotPwdFragment.Arguments) getSerializableArgument("reset_pwd_fragment_arguments"));
            showFragment(fragment, ResetPwdFragment.TAG);
        }
    }

    protected void actionForgotPassword()
    {
        // Uses the same reuse-or-create pattern as resetPassword, keyed by
        // AbsForgotPwdFragment.TAG_NAME and the forgot-password arguments.
        AbsForgotPwdFragment fragment = (AbsForgotPwdFragment) getFragmentManager().findFragmentByTag(AbsForgotPwdFragment.TAG_NAME);
        if (fragment != null)
        {
            addChildFragment(fragment);
        } else
        {
            fragment = ForgotPwdFragment.newInstance(
                    (AbsForgotPwdFragment.Arguments) getSerializableArgument("forgot_pwd_fragment_arguments"));
            showFragment(fragment, AbsForgotPwdFragment.TAG_NAME);
        }
    }

    protected void actionJoin()
    {
        // The keyboard is hidden before the join screen appears, which the forgot and reset
        // actions do not do.
        hideKeyboard();
        JoinFragment fragment = (JoinFragment) getFragmentManager().findFragmentByTag(AbsJoinFragment.TAG_NAME);
        if (fragment != null)
        {
            addChildFragment(fragment);
        } else
        {
            AbsJoinFragment.Arguments joinArguments = (AbsJoinFragment.Arguments) getSerializableArgument("sign_up_fragment_arguments");
            AbsForgotPwdFragment.Arguments forgotArguments = (AbsForgotPwdFragment.Arguments) getSerializableArgument("forgot_pwd_fragment_arguments");
            AbsSignInFragment.Arguments signInArguments = (AbsSignInFragment.Arguments) getSerializableArgument("sign_in_fragment_arguments");
            AbsForgotPwdFragment.Arguments resetArguments = (AbsForgotPwdFragment.Arguments) getSerializableArgument("reset_pwd_fragment_arguments");


            // The linker receives all four argument sets and derives the join arguments from them.
            // A null result selects the no-argument path below.
            ActivePassport.FragmentArgumentsLinker linkedArgs = new ActivePassport.FragmentArgumentsLinker(signInArguments, joinArguments, forgotArguments, resetArguments);
            AbsJoinFragment.Arguments args = linkedArgs.buildJoinArguments();

            // In each branch a subclass hook is tried first. A plain JoinFragment is the fallback
            // when the hook returns null, as both hooks do here.
            if (null == args)
            {
                fragment = createDefaultJoinFragment();
                if (fragment == null)
                {
                    fragment = JoinFragment.newInstance();
                }
            } else
            {
                fragment = createJoinFragment(args);
                if (fragment == null)
                {
                    fragment = JoinFragment.newInstance(args);
                }
            }

            showFragment(fragment, AbsJoinFragment.TAG_NAME);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Each resource id comes from the named bundle entry, with the second argument as the
        // fallback. A host can therefore supply its own layout as long as it contains views with
        // the chosen ids.
        int layoutId = getIntArgument("bundle_layout_id", signInLayoutId);
        int emailEditTextId = getIntArgument("email_edit_text_res_id", AbsSignInFragment.emailEditTextId);
        int passwordEditTextId = getIntArgument("pwd_edit_text_res_id", AbsSignInFragment.passwordEditTextId);
        int signInButtonId = getIntArgument("sign_in_button_res_id", AbsSignInFragment.signInButtonId);
        int signInWithFBButtonId = getIntArgument("facebook_sign_in_button_res_id", AbsSignInFragment.signInWithFbButtonId);
        int forgotPasswordButtonId = getIntArgument("forgot_pwd_button_res_id", AbsSignInFragment.forgotPwdButtonId);
        int joinButtonId = getIntArgument("join_button_res_id", AbsSignInFragment.joinButtonId);
        // The privacy policy link has no default: View.NO_ID is -1, so the check further down
        // leaves it unwired unless an id is supplied.
        int privacyPolicyId = getIntArgument("privacy_policy_id", View.NO_ID);

        View view = inflater.inflate(layoutId, container, false);

        emailEditText = (EditText) findViewInHierarchy(view, emailEditTextId);
        passwordEditText = (EditText) findViewInHierarchy(view, passwordEditTextId);
        // Attaching the Done-action listener to the password field lets the keyboard submit the
        // form.
        passwordEditText.setOnEditorActionListener(editorActionListener);

        View button = findViewInHierarchy(view, signInButtonId);
        // Buttons missing from the layout are tolerated, and they simply get no listener.
        if (button != null) button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {

                signIn();
            }
        });
        button = findViewInHierarchy(view, signInWithFBButtonId);
        if (button != null) button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                signInWithFacebook();
            }
        });
        button = findViewInHierarchy(view, forgotPasswordButtonId);
        if (button != null) button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                actionForgotPassword();
            }
        });
        button = findViewInHierarchy(view, joinButtonId);
        if (button != null) button.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                actionJoin();
            }
        });

        if (privacyPolicyId > 0)
        {
            button = findViewInHierarchy(view, privacyPolicyId);
            if (button != null) button.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    openPrivacyPolicy();
                }
            });
        }

        return view;
    }


    @Override
    public void onResume()
    {
        super.onResume();

        // Auto sign-in runs only when both email and password arguments are non-empty. Posting to
        // the handler defers filling the fields and calling signIn() until after onResume returns.
        final String email = (String) getStringArgument("email_value");
        final String password = (String) getStringArgument("password_value");
        if (!TextUtils.isEmpty(email) && !TextUtils.isEmpty(password)) handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                emailEditText.setText(email);
                passwordEditText.setText(password);
                signIn();
            }
        });
    }

    /**
     * Subclass hook used when the linker produced no join arguments; returning null, as here,
     * falls back to JoinFragment.newInstance().
     */
    protected JoinFragment createDefaultJoinFragment()
    {
        return null;
    }

    /**
     * Hook for subclasses given the linked arguments; returning null selects
     * JoinFragment.newInstance(args).
     */
    protected JoinFragment createJoinFragment(AbsJoinFragment.Arguments args)
    {
        return null;
    }
}
