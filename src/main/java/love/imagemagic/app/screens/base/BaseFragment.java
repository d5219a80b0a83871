/*
 * Gives fragments two helpers that show a toast using the fragment's context, one short and one
 * long.
 */
package love.imagemagic.app.screens.base;

import android.support.v4.app.Fragment;
import android.widget.Toast;

public class BaseFragment extends Fragment
{
    protected void showShortToast(String text)
    {
        // The toast is built with LENGTH_LONG and then set to LENGTH_SHORT, so it stays up for the
        // short duration.
        Toast toast = Toast.makeText(getContext(), text, Toast.LENGTH_LONG);
        toast.setDuration(Toast.LENGTH_SHORT);
        toast.show();
    }
    protected void showLongToast(String text)
    {
        Toast.makeText(getContext(), text, Toast.LENGTH_LONG).show();
    }
}
