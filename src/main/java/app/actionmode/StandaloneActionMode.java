/*
 * Runs an action mode whose title, subtitle, custom view and title-optional state all live in a
 * supplied ActionBarContextView, which each setter and getter forwards to. Menu preparation, item
 * clicks and teardown go to the ActionModeCallback given at construction. Because the class is a
 * MenuBuilder.Callback, events on its menu come back through onMenuItemSelected and
 * onMenuModeChange and are relayed to that callback.
 */
package app.actionmode;

import android.content.Context;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.ActionBarContextView;
import androidx.appcompat.widget.c_2;

import java.lang.ref.WeakReference;

public final class StandaloneActionMode extends ActionMode implements MenuBuilder.Callback {

    public Context context;
    public ActionBarContextView contextView;
    public ActionMode.ActionModeCallback callback;
    public MenuBuilder menu;
    public boolean finished;
    public WeakReference<View> customViewRef;

    public StandaloneActionMode(Context context, ActionBarContextView actionBarContextView, ActionModeCallback modeCallback) {
        this.context = context;
        this.contextView = actionBarContextView;
        this.callback = modeCallback;
        MenuBuilder menuBuilder;
        // The menu is built with the context view's context, not the constructor's context, which
        // is the same context getMenuInflater hands to its inflaters.
        menuBuilder = new MenuBuilder(actionBarContextView.getContext());
        menuBuilder.l = 1;
        menu = menuBuilder;
        menuBuilder.e = this;
    }

    @Override
    public final void onMenuModeChange(MenuBuilder menuBuilder) {
        invalidate();
        c_2 presenter = contextView.d;
        if (presenter != null) {
            presenter.l();
        }
    }

    @Override
    public final void finish() {
        if (finished) {
            return;
        }
        finished = true;
        callback.onDestroyActionMode(this);
    }

    @Override
    public final View getCustomView() {
        WeakReference<View> weakReference = customViewRef;
        return weakReference != null ? (View)weakReference.get() : null;
    }

    @Override
    public final MenuBuilder getMenu() {
        return menu;
    }

    @Override
    public final MenuInflater getMenuInflater() {
        return new CompatMenuInflater(contextView.getContext());
    }

    @Override
    public final CharSequence getSubtitle() {
        return contextView.getSubtitle();
    }

    @Override
    public final CharSequence getTitle() {
        return contextView.getTitle();
    }

    @Override
    public final void invalidate() {
        callback.onPrepareActionMode(this, menu);
    }

    @Override
    public final boolean isTitleOptional() {
        return contextView.s;
    }

    @Override
    public final void setCustomView(View view) {
        contextView.setCustomView(view);
        customViewRef = view != null ? new WeakReference<View>(view) : null;
    }

    @Override
    public final void setSubtitle(int n) {
        setSubtitle(context.getString(n));
    }

    @Override
    public final void setSubtitle(CharSequence charSequence) {
        contextView.setSubtitle(charSequence);
    }

    @Override
    public final void setTitle(int n) {
        setTitle(context.getString(n));
    }

    @Override
    public final void setTitle(CharSequence charSequence) {
        contextView.setTitle(charSequence);
    }

    @Override
    public final void setTitleOptionalHint(boolean bl) {
        // The inherited hint field is updated before the view, so isTitleOptional reads the view's
        // own state rather than this field.
        this.titleOptionalHint = bl;
        contextView.setTitleOptional(bl);
    }

    @Override
    public final boolean onMenuItemSelected(MenuBuilder menuBuilder, MenuItem menuItem) {
        return callback.onActionItemClicked(this, menuItem);
    }
}
