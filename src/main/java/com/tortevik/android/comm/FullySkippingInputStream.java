package com.tortevik.android.comm;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A single skip call on the wrapped stream may skip fewer bytes than asked, so this loop keeps
 * skipping.
 */
public final class FullySkippingInputStream extends FilterInputStream {

  public FullySkippingInputStream(InputStream in) {
    super(in);
  }

  @Override
  public final long skip(long n) throws IOException {
    long skipped = 0L;
    while (skipped < n) {
      long step = in.skip(n-skipped);
      if (step == 0L) {
        // skip made no progress: read one byte to detect end of stream
        if (read() < 0) break;
        step = 1L;
      }
      skipped += step;
    }
    // Less than n is returned only when the stream ends.
    return skipped;
  }

}
