/*
 * Turns player callbacks into PlumeLog debug lines, stamping most of them with the seconds elapsed
 * since the logger was built. The timeline and track callbacks write nested, bracketed dumps over
 * many lines, while the other callbacks write one line each. The start time, the reused period and
 * window holders and the static number format are shared by every callback. The only behaviour
 * beyond logging is that a state report of 3 calls the optional ready listener. Track dumps read
 * their detail from the track selector given to the constructor, so it should be the selector the
 * player uses.
 */
package com.bridatra.touiteur.pictures.video;

import android.os.SystemClock;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.aj;
import com.google.android.exoplayer2.am;
import com.google.android.exoplayer2.az;
import com.google.android.exoplayer2.b.h;
import com.google.android.exoplayer2.h_2;
import com.google.android.exoplayer2.metadata.Metadata;
import com.google.android.exoplayer2.metadata.id3.ApicFrame;
import com.google.android.exoplayer2.metadata.id3.CommentFrame;
import com.google.android.exoplayer2.metadata.id3.GeobFrame;
import com.google.android.exoplayer2.metadata.id3.Id3Frame;
import com.google.android.exoplayer2.metadata.id3.PrivFrame;
import com.google.android.exoplayer2.metadata.id3.TextInformationFrame;
import com.google.android.exoplayer2.source.TrackGroup;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.n;
import com.google.android.exoplayer2.source.q;
import com.google.android.exoplayer2.source.t;
import com.google.android.exoplayer2.source.u;
import com.google.android.exoplayer2.trackselection.f;
import com.google.android.exoplayer2.trackselection.g;
import com.google.android.exoplayer2.video.m;
import com.bridatra.touiteur.log.PlumeLog;

import java.io.IOException;
import java.text.NumberFormat;
import java.util.Locale;

/*
 * Logs player events using PlumeLog.
 */

public class EventLogger implements am.b_2, h, com.google.android.exoplayer2.metadata.d_2, u, m {
    /**
     * Configured once in the static block: US locale, exactly two decimals and no grouping, so
     * 12345678 ms prints as "12345.68" rather than "12,345.68".
     */
    private static final NumberFormat timeFormat;

    /**
     * Read again on every track change; when its field a is null the dump is just "Tracks []".
     */
    private final com.google.android.exoplayer2.trackselection.e trackSelector;
    /**
     * Allocated once and overwritten for each window the timeline dump reads, so no holder is
     * created per call.
     */
    private final az.c_2 window;
    /**
     * Like window, one holder reused for each period entry in the timeline dump.
     */
    private final az.a_2 period;
    /**
     * Baseline for elapsedTime; elapsedRealtime keeps counting through deep sleep, so the stamps
     * stay monotonic even if the wall clock changes.
     */
    private final long startTimeMs;

    public interface ReadyListener {
        void onReady();
    }
    /**
     * Package-private so same-package code can set it; null means state 3 is only logged.
     */
    EventLogger.ReadyListener readyListener;

    public EventLogger(com.google.android.exoplayer2.trackselection.e trackSelector) {
        this.trackSelector = trackSelector;
        this.window = new az.c_2();
        this.period = new az.a_2();
        this.startTimeMs = SystemClock.elapsedRealtime();
    }

    @Override
    public final void a(az timeline, int reason) {

        // A null timeline logs nothing at all, not even the header line.
        if(timeline == null){
            return;
        }

        int periodCount = timeline.b();
        int windowCount = timeline.a();
        PlumeLog.logDebug(EventLogger.class, "sourceInfo [" + "periodCount=" + periodCount + ", " + "windowCount=" + windowCount);
        // At most three periods are printed; with five periods, indexes 0 to 2 are logged and then
        // a single "  ..." line.
        for (int i = 0; i < Math.min(periodCount, 3); i++) {
            // The return value is ignored and this.period is read right after, so the dump relies
            // on this call filling the shared holder.
            timeline.a(i, this.period, false);
            PlumeLog.logDebug(EventLogger.class, " period [" + this.formatTime(h_2.a(this.period.d)) + "]");
        }

        if (periodCount > 3) {
            PlumeLog.logDebug(EventLogger.class, "  ...");
        }

        // Same three-entry cap as for periods, applied to windows and filled into this.window.
        for (int i = 0; i < Math.min(windowCount, 3); ++i) {
            timeline.a(i, this.window, 0L);
            PlumeLog.logDebug(EventLogger.class, "  window [" + this.formatTime(h_2.a(this.window.o)) + ", " + this.window.i + ", " + this.window.j + "]");
        }

        if (windowCount > 3) {
            PlumeLog.logDebug(EventLogger.class, "  ...");
        }

        // Closes the bracket opened by the "sourceInfo [" header, which ends without one.
        PlumeLog.logDebug(EventLogger.class, "]");
    }

    @Override
    public final void a(TrackGroupArray ignored, g trackSelections) {
        // Only the selector's stored data is used; the first argument is ignored.
        com.google.android.exoplayer2.trackselection.e.a_2 trackInfo = this.trackSelector.a;
        if (trackInfo == null) {
            PlumeLog.logDebug(EventLogger.class, "Tracks []");
        } else {
            PlumeLog.logDebug(EventLogger.class, "Tracks [");

            for (int rendererIndex = 0; rendererIndex < trackInfo.a; ++rendererIndex) {
                TrackGroupArray rendererTrackGroups = trackInfo.c[rendererIndex];
                f trackSelection = trackSelections.b[rendererIndex];
                // A renderer with no groups prints nothing, not even its header.
                if (rendererTrackGroups.b > 0) {
                    PlumeLog.logDebug(EventLogger.class, "  Renderer:" + rendererIndex + " [");

                    for (int groupIndex = 0; groupIndex < rendererTrackGroups.b; ++groupIndex) {
                        TrackGroup trackGroup = rendererTrackGroups.c[groupIndex];
                        int trackCount = trackGroup.a;
                        int adaptiveSupport = trackInfo.a(rendererIndex, groupIndex);
                        // Groups with fewer than two tracks always show "N/A"; otherwise 0 gives
                        // "NO", 8 "YES_NOT_SEAMLESS", 16 "YES" and any other value "?", so 4
                        // tracks with value 8 print "YES_NOT_SEAMLESS".
                        String adaptiveSupportName = trackCount < 2 ? "N/A" : (adaptiveSupport != 0 ? (adaptiveSupport != 8 ? (adaptiveSupport != 16 ? "?" : "YES") : "YES_NOT_SEAMLESS") : "NO");
                        PlumeLog.logDebug(EventLogger.class, "    Group:" + groupIndex + ", adaptive_supported=" + adaptiveSupportName + " [");

                        for (int trackIndex = 0; trackIndex < trackGroup.a; ++trackIndex) {
                            // "[X]" needs all three: a selection for this renderer, that
                            // selection's group being this exact group object, and its lookup for
                            // trackIndex not returning -1.
                            String status = selectionMarker(trackSelection != null && trackSelection.f() == trackGroup && trackSelection.c(trackIndex) != -1);
                            String formatSupport1 = formatSupport(
                                    trackInfo.a(rendererIndex, groupIndex, trackIndex));
                            String formatString = formatFormat(trackGroup.b[trackIndex]);
                            PlumeLog.logDebug(EventLogger.class, "      " + status + " Track:" + trackIndex + ", " + formatString + ", supported=" + formatSupport1);
                        }

                        PlumeLog.logDebug(EventLogger.class, "    ]");
                    }

                    // Walks the selection in order and prints only the first format that carries
                    // metadata; the break keeps it to one Metadata block per renderer.
                    int selectionIndex;
                    if (trackSelection != null) {
                        for (selectionIndex = 0; selectionIndex < trackSelection.g(); ++selectionIndex) {
                            Metadata metadata = trackSelection.a(selectionIndex).j;
                            if (metadata != null) {
                                PlumeLog.logDebug(EventLogger.class, "    Metadata [");
                                logMetadata(metadata, "      ");
                                PlumeLog.logDebug(EventLogger.class, "    ]");
                                break;
                            }
                        }
                    }

                    PlumeLog.logDebug(EventLogger.class, "  ]");
                }
            }

            // Groups held in trackInfo.d are listed under "Renderer:None", each track with an
            // empty marker and formatSupport(0), which prints "NO".
            TrackGroupArray rendererTrackGroups = trackInfo.d;
            if (rendererTrackGroups.b > 0) {
                PlumeLog.logDebug(EventLogger.class, "  Renderer:None [");

                for (int groupIndex = 0; groupIndex < rendererTrackGroups.b; ++groupIndex) {
                    PlumeLog.logDebug(EventLogger.class, "    Group:" + groupIndex + " [");
                    TrackGroup trackGroup = rendererTrackGroups.c[groupIndex];

                    for (int trackIndex = 0; trackIndex < trackGroup.a; ++trackIndex) {
                        String status = selectionMarker(false);
                        String formatSupport = formatSupport(0);
                        String formatString = formatFormat(trackGroup.b[trackIndex]);
                        PlumeLog.logDebug(EventLogger.class, "      " + status + " Track:" + trackIndex + ", " + formatString + ", supported=" + formatSupport);
                    }

                    PlumeLog.logDebug(EventLogger.class, "    ]");
                }

                PlumeLog.logDebug(EventLogger.class, "  ]");
            }

            PlumeLog.logDebug(EventLogger.class, "]");
        }
    }

    @Override
    public final void b(boolean isLoading) {
        PlumeLog.logDebug(EventLogger.class, "loading [" + isLoading + "]");
    }

    @Override
    public final void a(boolean playWhenReady, int state) {
        PlumeLog.logDebug(EventLogger.class, "state [" + this.elapsedTime() + ", " + playWhenReady + ", " + stateName(state) + "]");
        // Fires on every report whose state maps to "R" (state 3), whatever playWhenReady is, so
        // repeated reports notify repeatedly.
        if(stateName(state).equals("R")){
            if(readyListener != null){
                readyListener.onReady();
            }
        }
    }

    @Override
    public void onPlayerError(aj e) {
        // The exception goes to PlumeLog along with the message, so the cause is kept in the log.
        PlumeLog.logDebug(EventLogger.class, "playerFailed [" + this.elapsedTime() + "]", e);
    }

    @Override
    public final void a(am.e oldPosition, am.e newPosition, int reason) {
        PlumeLog.logDebug(EventLogger.class, "onPositionDiscontinuity");
    }

    @Override
    public final void c(com.google.android.exoplayer2.c.d_2 counters) {
        PlumeLog.logDebug(EventLogger.class, "onAudioEnabled [" + this.elapsedTime() + "]");
    }

    @Override
    public final void b(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        PlumeLog.logDebug(EventLogger.class, "onAudioDecoderInitialized [" + this.elapsedTime() + ", " + decoderName + "]");
    }

    @Override
    public final void a(Format format) {
        PlumeLog.logDebug(EventLogger.class, "onAudioInputFormatChanged [" + this.elapsedTime() + ", " + formatFormat(format) + "]");
    }

    @Override
    public final void a(int bufferSize, long bufferSizeMs, long elapsedSinceLastFeedMs) {
        // Routed through logError, so an underrun shows as an "internalError" line with no
        // exception attached.
        this.logError("onAudioUnderrun [" + bufferSize + ", " + bufferSizeMs + ", " + elapsedSinceLastFeedMs + "]", (Exception)null);
    }

    @Override
    public final void d(com.google.android.exoplayer2.c.d_2 counters) {
        PlumeLog.logDebug(EventLogger.class, "onAudioDisabled [" + this.elapsedTime() + "]");
    }

    @Override
    public final void a(com.google.android.exoplayer2.c.d_2 counters) {
        PlumeLog.logDebug(EventLogger.class, "onVideoEnabled [" + this.elapsedTime() + "]");
    }

    @Override
    public final void a(String decoderName, long initializedTimestampMs, long initializationDurationMs) {
        PlumeLog.logDebug(EventLogger.class, "onVideoDecoderInitialized [" + this.elapsedTime() + ", " + decoderName + "]");
    }

    @Override
    public final void a(int count, long elapsedMs) {
        PlumeLog.logDebug(EventLogger.class, "onDroppedFrames [" + this.elapsedTime() + ", " + count + "]");
    }

    @Override
    public final void b(com.google.android.exoplayer2.c.d_2 counters) {
        PlumeLog.logDebug(EventLogger.class, "onVideoDisabled [" + this.elapsedTime() + "]");
    }

    @Override
    public final void a(Metadata metadata) {
        PlumeLog.logDebug(EventLogger.class, "onMetadata [");
        logMetadata(metadata, "  ");
        PlumeLog.logDebug(EventLogger.class, "]");
    }

    @Override
    public final void a(int windowIndex, t.a_2 mediaPeriodId, n loadEventInfo, q mediaLoadData, IOException e, boolean wasCanceled) {
        // Only the exception is logged; the window index, period id and load details are dropped.
        this.logError("onLoadError", e);
    }

    private String elapsedTime() {
        // Milliseconds since construction, shown in seconds: 2500 ms after startTimeMs gives
        // "2.50".
        return this.formatTime(SystemClock.elapsedRealtime() - this.startTimeMs);
    }

    private static String formatTime(long timeMs) {
        // The long is divided as a float, so 1234 ms becomes "1.23"; exactly -9223372036854775807
        // prints "?" instead of a number.
        return timeMs == -9223372036854775807L ? "?" : timeFormat.format((float)timeMs / 1000.0F);
    }

    /**
     * Returns "null" for a null format; otherwise the two values labelled id and mimeType are
     * always written and each later field only when it is not -1 (-1.0F for fps, null for
     * language).
     */
    private static String formatFormat(Format format) {
        if (format == null) {
            return "null";
        } else {
            StringBuilder builder = new StringBuilder();
            builder.append("id=").append(format.a).append(", ").append("mimeType=").append(format.l);
            if (format.h != -1) {
                builder.append(", bitrate=").append(format.h);
            }

            // The resolution needs both values set; if either is -1 the whole "res=" part is left
            // out.
            if (format.q != -1 && format.r != -1) {
                builder.append(", res=").append(format.q).append("x").append(format.r);
            }

            if (format.s != -1.0F) {
                builder.append(", fps=").append(format.s);
            }

            if (format.y != -1) {
                builder.append(", channels=").append(format.y);
            }

            if (format.z != -1) {
                builder.append(", sample_rate=").append(format.z);
            }

            if (format.c != null) {
                builder.append(", language=").append(format.c);
            }

            return builder.toString();
        }
    }

    /**
     * Writes one line per metadata entry, with prefix giving the indent; an empty entry array
     * writes nothing between the caller's brackets.
     */
    private static void logMetadata(Metadata metadata, String prefix) {
        for (int i = 0; i < metadata.a.length; i++) {
            Metadata.Entry entry = metadata.a[i];
            if (entry instanceof PrivFrame) {
                PrivFrame privFrame = (PrivFrame) entry;
                String logMessage = String.format("%s: owner=%s", privFrame.f, privFrame.a);
                PlumeLog.logDebug(EventLogger.class, prefix + logMessage);
            } else if (entry instanceof GeobFrame) {
                GeobFrame geobFrame = (GeobFrame) entry;
                String logMessage = String.format("%s: mimeType=%s, filename=%s, description=%s",
                        geobFrame.f, geobFrame.a, geobFrame.b, geobFrame.c);
                PlumeLog.logDebug(EventLogger.class, prefix + logMessage);
            } else if (entry instanceof ApicFrame) {
                ApicFrame apicFrame = (ApicFrame) entry;
                String logMessage = String.format("%s: mimeType=%s, description=%s",
                        apicFrame.f, apicFrame.a, apicFrame.b);
                PlumeLog.logDebug(EventLogger.class, prefix + logMessage);
            } else if (entry instanceof TextInformationFrame) {
                TextInformationFrame textInformationFrame = (TextInformationFrame) entry;
                String logMessage = String.format("%s: description=%s", textInformationFrame.f, textInformationFrame.a);
                PlumeLog.logDebug(EventLogger.class, prefix + logMessage);
            } else if (entry instanceof CommentFrame) {
                CommentFrame commentFrame = (CommentFrame) entry;
                String logMessage = String.format("%s: language=%s description=%s", commentFrame.f, commentFrame.a, commentFrame.b);
                PlumeLog.logDebug(EventLogger.class, prefix + logMessage);
            } else if (entry instanceof Id3Frame) {
                Id3Frame id3Frame = (Id3Frame) entry;
                String logMessage = String.format("%s", id3Frame.f);
                PlumeLog.logDebug(EventLogger.class, prefix + logMessage);
            }
        }
    }


    /**
     * Shares the debug channel but labels the line "internalError" with a timestamp; e may be
     * null, as the underrun callback passes.
     */
    private void logError(String msg, Exception e) {
        PlumeLog.logDebug(EventLogger.class, "internalError [" + this.elapsedTime() + ", " + msg + "]", e);
    }

    /**
     * Maps 1 to 4 onto the single letters shown in state lines; any other value gives "?", which
     * never triggers the ready listener.
     */
    private static String stateName(int state) {
        switch (state) {
            case 1:
                return "I";
            case 2:
                return "B";
            case 3:
                return "R";
            case 4:
                return "E";
            default:
                return "?";
        }
    }

    /**
     * Only 0, 1, 3 and 4 have names; 2 or any other value prints "?".
     */
    private static String formatSupport(int support) {
        switch (support) {
            case 0:
                return "NO";
            case 1:
                return "NO_UNSUPPORTED_TYPE";
            case 3:
                return "NO_EXCEEDS_CAPABILITIES";
            case 4:
                return "YES";
            default:
                return "?";
        }
    }

    private static String selectionMarker(boolean selected) {
        return selected ? "[X]" : "[ ]";
    }

    static {
        (timeFormat = NumberFormat.getInstance(Locale.US)).setMinimumFractionDigits(2);
        // Setting both the minimum and maximum to 2 fixes the output at two decimals, padding 1.5
        // to "1.50".
        timeFormat.setMaximumFractionDigits(2);
        timeFormat.setGroupingUsed(false);
    }
}
