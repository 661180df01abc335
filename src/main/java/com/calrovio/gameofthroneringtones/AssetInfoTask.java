package com.calrovio.gameofthroneringtones;

import android.content.res.AssetFileDescriptor;

/**
 * SKELETON (issue 5).
 */
class AssetInfoTask extends InfoTask<AssetFileDescriptor> {
  AssetInfoTask(final Listener listener) {
    super(listener);
  }

  @Override
  protected TrackInfo doInBackground(final AssetFileDescriptor... files) {
    return TrackInfo.empty();
  }
}
