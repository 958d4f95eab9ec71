/*
 * Gives wizard fragments their host activity cast to CreateResponseTypeActivity, so they can reach
 * its state.
 */
package se.belveza.Infoping.Views.NewMessageView.CreateResponseType;

import se.belveza.Infoping.Views.InfopingFragment;

public class CreateResponseTypeFragment extends InfopingFragment
{
    public CreateResponseTypeActivity getMainActivity()
    {
        return (CreateResponseTypeActivity) getActivity();
    }
}
