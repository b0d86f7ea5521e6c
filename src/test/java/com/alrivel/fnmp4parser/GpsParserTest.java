/*
 * Checks FNGpsParserManager.getGpsData on two kinds of input: MP4 files whose text track holds one
 * GPRMC sentence per sample, and NMEA files that sit beside a video. Coordinates in ddmm.mmmm form
 * come back as signed decimal degrees, and speeds in knots come back in metres per second.
 * Sentences with a bad checksum or with no fix are skipped. GpsTextTrack feeds mp4parser's
 * DefaultMp4Builder, whose container is written to a TemporaryFolder file before parsing.
 */
package com.alrivel.fnmp4parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.alrivel.fnmp4parser.gpsparser.FNGpsParserManager;
import com.alrivel.fnmp4parser.model.GpsParserData;
import com.coremedia.iso.boxes.Container;
import com.coremedia.iso.boxes.SampleDescriptionBox;
import com.coremedia.iso.boxes.sampleentry.TextSampleEntry;
import com.googlecode.mp4parser.authoring.AbstractTrack;
import com.googlecode.mp4parser.authoring.Movie;
import com.googlecode.mp4parser.authoring.Sample;
import com.googlecode.mp4parser.authoring.SampleImpl;
import com.googlecode.mp4parser.authoring.TrackMetaData;
import com.googlecode.mp4parser.authoring.builder.DefaultMp4Builder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** GPS tracks read out of dash-cam recordings by FNGpsParserManager. */
@RunWith(RobolectricTestRunner.class)
public class GpsParserTest {
    /**
     * Every file a test creates lives in this folder, which JUnit deletes after each test.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** A "text" track whose samples are AMBA GPS lines, 3 s apart so each sample is one chunk. */
    private static class GpsTextTrack extends AbstractTrack {
        private final List<Sample> samples = new ArrayList<>();
        private final SampleDescriptionBox description = new SampleDescriptionBox();
        private final TrackMetaData metaData = new TrackMetaData();

        GpsTextTrack(String... lines) {
            super("gps");
            for (String line : lines) {
                // Each line becomes one sample of US-ASCII bytes, with no line terminator added.
                samples.add(new SampleImpl(ByteBuffer.wrap(line.getBytes(StandardCharsets.US_ASCII))));
            }
            // The tx3g sample entry, together with the text handler below, marks this track as
            // timed text.
            description.addBox(new TextSampleEntry("tx3g"));
            // With a timescale of 1000, the duration of 3000 below means 3 seconds per sample.
            metaData.setTimescale(1000);
        }

        @Override
        public SampleDescriptionBox getSampleDescriptionBox() {
            return description;
        }

        @Override
        public long[] getSampleDurations() {
            long[] durations = new long[samples.size()];
            // Every sample lasts 3000, yet the parsed times below differ by 1000 ms, so point
            // times come from the sentences, not from sample timing.
            Arrays.fill(durations, 3000);
            return durations;
        }

        @Override
        public TrackMetaData getTrackMetaData() {
            return metaData;
        }

        @Override
        public String getHandler() {
            return "text";
        }

        @Override
        public List<Sample> getSamples() {
            return samples;
        }

        @Override
        public void close() {
        }
    }

    @Test
    public void ambaTrackIsReadFromMp4() throws Exception {
        Movie movie = new Movie();
        movie.addTrack(new GpsTextTrack(
                "P$GPRMC,082015.00,A,2502.0400,N,12133.8868,E,36.0,0.0,120326,,,A",
                "P$GPRMC,082016.00,A,2502.0460,N,12133.8900,E,54.0,0.0,120326,,,A"));
        // The built container is written through the file's channel, so the parser reads a
        // complete MP4 file from disk.
        Container mp4 = new DefaultMp4Builder().build(movie);
        File video = tmp.newFile("FILE0001.MP4");
        FileOutputStream out = new FileOutputStream(video);
        mp4.writeContainer(out.getChannel());
        out.close();

        ArrayList<GpsParserData> track = new FNGpsParserManager().getGpsData(video);

        assertNotNull(track);
        assertEquals(2, track.size());
        // 2502.0400 N is 25 + 2.04/60 = 25.034 degrees, 12133.8868 E is 121 + 33.8868/60 =
        // 121.56478, and 36.0 knots × 0.514444 gives 18.52 m/s.
        assertEquals(25.034, track.get(0).getLatitude(), 1e-9);
        assertEquals(121.56478, track.get(0).getLongitude(), 1e-9);
        assertEquals(18.52f, track.get(0).getSpeed(), 1e-4);
        // 082015.00 and 082016.00 are one second apart, which gives 1000 ms.
        assertEquals(1000, track.get(1).getTime() - track.get(0).getTime());
        // Each point carries the absolute path of the video it was read from.
        assertEquals(video.getAbsolutePath(), track.get(1).getFileName());
    }

    @Test
    public void nmeaSidecarIsParsed() throws Exception {
        File video = tmp.newFile("FILE0002.MP4");
        File nmea = tmp.newFile("FILE0002.NMEA");
        FileWriter writer = new FileWriter(nmea);
        // The file has two lines but yields a single point: the GGA sentence does not add one of
        // its own.
        writer.write("$GPGGA,082015.00,2502.0400,N,12133.8868,E,1,08,0.9,12.0,M,,M,,*43\n");
        writer.write("$GPRMC,082015.00,A,2502.0400,S,12133.8868,W,10.0,0.0,120326,,,A*67\n");
        writer.close();

        ArrayList<GpsParserData> track = new FNGpsParserManager().getGpsData(video, nmea);

        assertNotNull(track);
        assertEquals(1, track.size());
        // S and W make both values negative, -25.034 and -121.56478, and 10.0 knots is 5.14444
        // m/s.
        assertEquals(-25.034, track.get(0).getLatitude(), 1e-9);
        assertEquals(-121.56478, track.get(0).getLongitude(), 1e-9);
        assertEquals(5.14444f, track.get(0).getSpeed(), 1e-4);
    }

    @Test
    public void nmeaLineWithBadChecksumOrNoFixIsDropped() throws Exception {
        File video = tmp.newFile("FILE0003.MP4");
        File nmea = tmp.newFile("FILE0003.NMEA");
        FileWriter writer = new FileWriter(nmea);
        // This line matches the one accepted in nmeaSidecarIsParsed except for its checksum (66
        // instead of 67), so the checksum alone causes the drop.
        writer.write("$GPRMC,082015.00,A,2502.0400,S,12133.8868,W,10.0,0.0,120326,,,A*66\n");
        // Status V with empty position fields marks a sentence with no fix.
        writer.write("$GPRMC,082016.00,V,,,,,,,120326,,,N*74\n");
        writer.close();

        // With both lines dropped, the call with the explicit TYPE_NMEA type returns null rather
        // than an empty list.
        assertNull(new FNGpsParserManager().getGpsData(FNGpsParserManager.FNGpsParserType.TYPE_NMEA, video, nmea));
    }

    @Test
    public void ambaTrackStartingWithoutFixInTheSouthWestIsRead() throws Exception {
        Movie movie = new Movie();
        // The first sentence has no fix and is skipped, but parsing goes on to the second.
        movie.addTrack(new GpsTextTrack(
                "P$GPRMC,082014.00,V,,,,,,,120326,,,N",
                "P$GPRMC,082015.00,A,3352.0400,S,07038.8868,W,36.0,0.0,120326,,,A"));
        Container mp4 = new DefaultMp4Builder().build(movie);
        File video = tmp.newFile("FILE0004.MP4");
        FileOutputStream out = new FileOutputStream(video);
        mp4.writeContainer(out.getChannel());
        out.close();

        ArrayList<GpsParserData> track = new FNGpsParserManager().getGpsData(video);

        assertNotNull(track);
        assertEquals(1, track.size());
        // 3352.0400 S is -(33 + 52.04/60) = -33.86733333, and 07038.8868 W is -(70 + 38.8868/60) =
        // -70.64811333, so the longitude's three degree digits, leading zero included, must be
        // kept.
        assertEquals(-33.86733333, track.get(0).getLatitude(), 1e-6);
        assertEquals(-70.64811333, track.get(0).getLongitude(), 1e-6);
        assertEquals(18.52f, track.get(0).getSpeed(), 1e-4);
    }
}
