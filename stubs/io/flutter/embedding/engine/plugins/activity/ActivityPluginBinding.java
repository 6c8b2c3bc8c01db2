// Stand-in for Flutter's embedding, which no registry here serves: only what this plugin calls.
package io.flutter.embedding.engine.plugins.activity;

import android.app.Activity;

/** The host activity that the host hands a plugin. */
public interface ActivityPluginBinding {
    Activity getActivity();
}
