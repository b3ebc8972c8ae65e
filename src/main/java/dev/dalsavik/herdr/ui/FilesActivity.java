/*
 * Shows one directory of an agent's repository at a time and moves through the tree by path. fetch
 * sends a listing request for a path under the current session. The result comes back through
 * onRequestResult, which stores the listing, takes the path from it and calls redraw to rebuild
 * the page. A render key built from the listing's path and entry count lets redraw skip rebuilding
 * when nothing it shows has changed. Going up first clears the listing, so the loading caption
 * shows while the parent directory is requested.
 */
package dev.dalsavik.herdr.ui;

import kotlin.jvm.internal.Intrinsics;

import app.actions.FailureHandler;
import kotlin.text.StringsKt;

import app.actions.ActionListener;

import app.actions.DispatchAction;
import app.actions.ScreenAction;

import app.drawer.HerdrActivity;

import app.terminal.Agent;
import app.terminal.DirectoryListing;
import app.terminal.FileEntry;

import app.ui.PageLayout;
import app.ui.ViewFactory;

import kotlin.collections.CollectionsKt;

import java.util.ArrayList;

/** Read-only browser for the repository on the host: one directory per
 *  request, each entry shown with its git state. Entries that may hold
 *  secrets are listed as withheld. */
public final class FilesActivity extends HerdrActivity {
    /** The settings-style kit of this screen. */
    public final ViewFactory views() {
        return viewFactory();
    }

    /** The agent whose repository is browsed. */
    public final Agent defaultAgent() {
        return findSession();
    }

    /** The session the listing requests go to, or null. */
    public final String currentSessionId() {
        return getSessionId();
    }

    @Override
    protected void onRequestResult(Object result) {
        if (result instanceof DirectoryListing) {
            // The path comes from the listing the host returned, so path changes only when a
            // result arrives; until then the title still shows the previous directory.
            listing = (DirectoryListing) result;
            path = listing.path;
        }
        // redraw runs for every result, but it stops early if the listing's path and entry count
        // still match the render key.
        redraw();
    }

    /**
     * An empty path is the repository root: the title then uses the agent's name, and back closes
     * the screen.
     */
    public String path = "";
    public DirectoryListing listing;
    public String renderKey = "";

    @Override public final void onResume() {
        super.onResume();
        // Fetching only when nothing is loaded keeps the current directory when the screen
        // returns; the first resume asks for the root, because path starts empty.
        if (listing == null) fetch(path);
    }

    @Override public final void redraw() {
        DirectoryListing snapshot = listing;
        // Before anything loads, the key is "nullnullnull", which differs from the initial empty
        // renderKey, so the first redraw always builds the page. After that, a new listing with
        // the same path and the same number of entries skips the rebuild.
        String key = (snapshot == null ? null : snapshot.path) + String.valueOf(snapshot == null ? null : Integer.valueOf(snapshot.entries.size())) + null;
        if (Intrinsics.areEqual(key, renderKey)) return;
        renderKey = key;
        String title;
        if (path.length() == 0) {
            Agent agent = defaultAgent();
            String agentName;
            if (agent == null || (agentName = agent.displayName()) == null) agentName = "Agent";
            title = agentName.concat(" \u00b7 Files");
        } else {
            // For "src/main" the title is "main"; a path with no slash is used whole.
            title = StringsKt.substringAfterLast(path, '/', path);
        }
        PageLayout screen = views().createPage(title, new ScreenAction(4, this));
        setWheelScrollTarget(screen.scroller);
        android.view.ViewGroup body = screen.body;
        if (snapshot == null) {
            body.addView(views().createCaption("Reading the repository on the host\u2026"));
        } else {
            // Repository and path, skipping empty parts.
            ArrayList<String> parts = new ArrayList<>();
            for (Object part : CollectionsKt.listOf(new String[]{snapshot.repo, snapshot.path})) {
                if (((String) part).length() > 0) parts.add((String) part);
            }
            // With repo "repo" and path "src", the header reads "repo/src"; at the root the empty
            // path is dropped and only "repo" remains.
            android.widget.TextView head = ViewFactory.createLabel(views(), CollectionsKt.joinToString(parts, "/", "", "", -1, "...", null), 2130771973, 10.0F, 8);
            head.setPadding(0, 0, 0, views().dp(10));
            body.addView(head);
            java.util.ArrayList<FileEntry> entries = snapshot.entries;
            if (entries.isEmpty()) body.addView(views().createCaption("Empty folder."));
            for (FileEntry entry : entries) {
                String state;
                // The withheld check comes first, so a withheld entry shows that label whatever
                // its git status is. An "M" status reads "has changes" on a directory and
                // "modified" on a file. Any status not listed gets an empty state.
                if (entry.withheld) state = "withheld: may hold secrets";
                else if (Intrinsics.areEqual(entry.status, "?")) state = "untracked";
                else if (Intrinsics.areEqual(entry.status, "A")) state = "added";
                else if (Intrinsics.areEqual(entry.status, "D")) state = "deleted";
                else if (Intrinsics.areEqual(entry.status, "M")) state = entry.directory ? "has changes" : "modified";
                else state = "";
                // Directories get a trailing slash, and each row's action is given the entry
                // itself.
                body.addView(views().createListItem(entry.directory ? entry.name.concat("/") : entry.name, state, null, new DispatchAction(12, this, entry)));
            }
        }
        setContentView(screen.root);
    }

    @Override public final void onBackPressed() {
        if (path.length() == 0) finish(); else navigateUp();
    }

    /** Pop one directory level using only the loaded path. */
    public final void navigateUp() {
        if (path.length() == 0) {
            finish();
            return;
        }
        // Clearing the listing before redraw changes the render key, so the loading caption
        // replaces the old entries while the parent is fetched.
        listing = null;
        redraw();
        String p = path;
        int i = p.lastIndexOf('/');
        // "a/b/c" gives "a/b", and "a" gives "", the root.
        String parent = i == -1 ? "" : p.substring(0, i);
        fetch(parent);
    }

    /** Requests the listing of one directory from the host. */
    public final void fetch(final String target) {
        final String sessionId = currentSessionId();
        // Without a session id no request is sent.
        if (sessionId == null) return;
        request(new ActionListener(10, sessionId, target), new FailureHandler(7, this));
    }
}
