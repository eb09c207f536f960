/*
 * Registration step base whose onLoadData hook does nothing by default.
 */
package sk.raltelin.woods_converter.fragment.registration;

import android.support.v4.app.Fragment;

public class RegistrationBaseFragment extends Fragment
{
    public void onLoadData()
    {
    }

}
