/*
 * Reads raw byte ranges out of an MP4 file opened with setDataSource, which must be called first
 * because every getter returns null while no file is open. getBox treats a box found by path as a
 * table of 4-byte offset and size pairs and copies each range it points to. getFromAudioEnd and
 * getText instead take chunk offsets and sample sizes from the sample tables of sound, video and
 * text tracks. Each reader checks every range against the file length stored by setDataSource
 * before allocating, and turns any exception into a null result. close sets the container back to
 * null.
 */
package com.alrivel.fnmp4parser.parser;

import com.coremedia.iso.boxes.Box;
import com.coremedia.iso.boxes.ChunkOffsetBox;
import com.coremedia.iso.boxes.SampleSizeBox;
import com.coremedia.iso.boxes.TrackBox;
import com.alrivel.fnmp4parser.utils.ByteUtils;
import com.googlecode.mp4parser.util.Path;

import com.coremedia.iso.IsoFile;

import java.io.File;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

public class FNMP4Parser {

    /**
     * Open file behind every read; null before setDataSource and after close.
     */
    private IsoFile container;
    /**
     * Length of the opened file in bytes, the upper bound for every range check; close does not
     * reset it.
     */
    private long containerLength;

    public FNMP4Parser() {
    }

    /**
     * Tests offset + size <= containerLength without computing the sum, so large values cannot
     * overflow; with a length of 100, offset 90 and size 20 fail because 90 > 100 - 20 = 80.
     */
    private boolean isWithinContainer(long offset, long size) {
        return offset >= 0 && size >= 0 && size <= containerLength && offset <= containerLength - size;
    }

    public ArrayList getBox(String box_name) {
        return getBox(box_name, 0);
    }

    /**
     * start_offset is counted from the box's own offset. Returns one byte array per table entry,
     * in table order, or null when no file is open, the box is absent or empty, or any entry
     * fails.
     */
    public ArrayList getBox(String box_name, int start_offset) {
        if (container == null) {
            return null;
        }
        ArrayList data_list = new ArrayList();
        try {
            Box box = Path.getPath(container, box_name);
            long[] string_offsets;
            long[] string_sizes;
            if (box != null && box.getSize() > 0) {
                if (!isWithinContainer(box.getOffset(), box.getSize())) {
                    throw new IllegalArgumentException("Box lies outside the file");
                }
                // Entry count is the box size past start_offset divided by 8, remainder dropped: a
                // 100-byte box with start_offset 4 gives 96 / 8 = 12 entries.
                string_offsets = new long[((int) box.getSize() - start_offset) / 8];
                string_sizes = new long[((int) box.getSize() - start_offset) / 8];
                // Each entry is an 8-byte pair: a 4-byte offset followed by a 4-byte size
                for (int i = 0, j = 1; i < ((int) box.getSize() - start_offset) / 8; i++, j++) {
                    byte[] offset = new byte[4];
                    byte[] size = new byte[4];
                    container.getByteBuffer(box.getOffset() + start_offset + i * 8, 4).get(offset, 0, 4);
                    // With j always i + 1, (i + j) * 4 equals i * 8 + 4, so the size comes from
                    // the four bytes right after the offset; for i = 2 that is table byte 20.
                    container.getByteBuffer(box.getOffset() + start_offset + (i + j) * 4, 4).get(size, 0, 4);

                    // bytesToInt never returns a negative value, so the hex string round trip
                    // below yields that same number widened to long.
                    String stringoffest = Integer.toHexString(ByteUtils.bytesToInt(offset, 0, 4, ByteOrder.BIG_ENDIAN));
                    String stringsize = Integer.toHexString(ByteUtils.bytesToInt(size, 0, 4, ByteOrder.BIG_ENDIAN));
                    string_offsets[i] = Long.parseLong(Integer.valueOf(stringoffest, 16).toString());
                    string_sizes[i] = Long.parseLong(Integer.valueOf(stringsize, 16).toString());
                }
                for (int i = 0; i < string_offsets.length; i++) {
                    // A single entry outside the file throws here, so the method returns null even
                    // if earlier entries were already copied.
                    if (!isWithinContainer(string_offsets[i], string_sizes[i])) {
                        throw new IllegalArgumentException("Entry lies outside the file");
                    }
                    byte[] b_string = new byte[(int) string_sizes[i]];
                    container.getByteBuffer(string_offsets[i], string_sizes[i]).get(b_string, 0, (int) string_sizes[i]);

                    data_list.add(b_string);
                }
                return data_list;
            } else {
                return null;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return null;
    }

    public ArrayList getFromAudioEnd() {
        return getFromAudioEnd(0, 0, null);
    }

    /**
     * For each sound chunk, copies from that chunk's offset plus prefix up to the first video
     * chunk offset, in array order, that lies beyond it, or exactly suffix bytes when suffix is
     * non-zero. A sound chunk at 1000 with video chunks at 500, 1200 and 3000, both arguments
     * zero, yields the 200 bytes from 1000 to 1200. A sound chunk with no later video chunk adds
     * nothing.
     */
    public ArrayList getFromAudioEnd(int prefix, int suffix, String must_have) {
        if (container == null) {
            return null;
        }
        boolean isSame = true;
        ArrayList data_list = new ArrayList();
        try {
            // Tracks are matched by handler type, and when several share a type the last one wins;
            // a missing video or sound track makes the calls below throw, so the method returns
            // null.
            List<TrackBox> tBoxes = Path.getPaths(container, "/moov/trak");
            TrackBox video_tbox = null;
            TrackBox audio_tbox = null;
            for (int i = 0; i < tBoxes.size(); i++) {
                if (tBoxes.get(i).getMediaBox().getHandlerBox().getHandlerType().equals("vide")) {
                    video_tbox = tBoxes.get(i);
                }
                if (tBoxes.get(i).getMediaBox().getHandlerBox().getHandlerType().equals("soun")) {
                    audio_tbox = tBoxes.get(i);
                }

            }
            ChunkOffsetBox co = video_tbox.getSampleTableBox().getChunkOffsetBox();
            SampleSizeBox ssb = video_tbox.getSampleTableBox().getSampleSizeBox();

            long[] vide_offsets = co.getChunkOffsets();
            long[] vide_sizes = ssb.getSampleSizes();

            co = audio_tbox.getSampleTableBox().getChunkOffsetBox();
            ssb = audio_tbox.getSampleTableBox().getSampleSizeBox();

            long[] soun_offsets = co.getChunkOffsets();
            long[] soun_sizes = ssb.getSampleSizes();
            for (int j = 0; j < soun_offsets.length; j++) {
                for (int i = 0; i < vide_offsets.length; i++) {
                    if (vide_offsets[i] > soun_offsets[j]) {
                        // prefix moves the start but not the length: with suffix 0 the read still
                        // spans the full gap, just starting prefix bytes later.
                        long content_length = suffix == 0 ? vide_offsets[i] - soun_offsets[j] : suffix;
                        if (!isWithinContainer(soun_offsets[j] + prefix, content_length)) {
                            throw new IllegalArgumentException("Sample data lies outside the file");
                        }
                        byte[] content_from_audio_end = new byte[(int) content_length];
                        container.getByteBuffer(soun_offsets[j] + prefix, content_from_audio_end.length).get(content_from_audio_end, 0, content_from_audio_end.length);

                        // Only the first sound chunk is tested, decoded with the platform default
                        // charset; if it lacks must_have nothing is added and the outer loop
                        // stops, giving an empty list rather than null.
                        if (j == 0 && must_have != null && !(new String(content_from_audio_end, 0, content_from_audio_end.length).contains(must_have))) {
                            isSame = false;
                        } else {
                            data_list.add(content_from_audio_end);
                        }
                        break;
                    }
                }
                if (!isSame) {
                    break;
                }
            }
            return data_list;
        } catch (Exception e) {
            e.printStackTrace();
        } catch (OutOfMemoryError error) {
            error.printStackTrace();
        }
        return null;
    }

    public ArrayList getFromAudioEnd(String must_have) {
        return getFromAudioEnd(0, 0, must_have);
    }

    /**
     * Returns one inner list per text track, in track order, each holding the bytes of every
     * chunk; a file with no text tracks gives an empty list.
     */
    public ArrayList getText() {
        if (container == null) {
            return null;
        }
        ArrayList<TrackBox> tBox_list = new ArrayList();
        ArrayList<long[]> co_list = new ArrayList<>();
        ArrayList<long[]> ss_list = new ArrayList<>();
        ArrayList<ArrayList> data_list = new ArrayList<>();
        try {
            List<TrackBox> tBoxes = Path.getPaths(container, "/moov/trak");
            for (int i = 0; i < tBoxes.size(); i++) {
                if (tBoxes.get(i).getMediaBox().getHandlerBox().getHandlerType().equals("text")) {
                    tBox_list.add(tBoxes.get(i));
                }
            }
            for (int i = 0; i < tBox_list.size(); i++) {
                ChunkOffsetBox co = tBox_list.get(i).getSampleTableBox().getChunkOffsetBox();
                SampleSizeBox ssb = tBox_list.get(i).getSampleTableBox().getSampleSizeBox();
                co_list.add(co.getChunkOffsets());
                ss_list.add(ssb.getSampleSizes());
            }
            for (int i = 0; i < tBox_list.size(); i++) {
                ArrayList stringList = new ArrayList<>();
                for (int j = 0; j < co_list.get(i).length; j++) {
                    // The j-th chunk offset is paired with the j-th sample size, so each chunk is
                    // read as one sample long; a sample size table shorter than the offset table
                    // throws and the method returns null.
                    if (!isWithinContainer(co_list.get(i)[j], ss_list.get(i)[j])) {
                        throw new IllegalArgumentException("Sample data lies outside the file");
                    }
                    byte[] content_from_audio_end = new byte[(int) ss_list.get(i)[j]];
                    container.getByteBuffer(co_list.get(i)[j], ss_list.get(i)[j]).get(content_from_audio_end, 0, (int) ss_list.get(i)[j]);
                    stringList.add(content_from_audio_end);
                }
                data_list.add(stringList);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return data_list;
    }

    /**
     * The new file is opened before the old one is closed, so if opening throws the parser keeps
     * reading the previous file. A null or missing file is ignored without any message.
     */
    public void setDataSource(File file) {
        try {
            if (file != null && file.exists()) {
                IsoFile previous = container;
                container = new IsoFile(file.getAbsolutePath());
                // The file's length, not the parsed box sizes, sets the bound used by
                // isWithinContainer.
                containerLength = file.length();
                if (previous != null) {
                    previous.close();
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the file opened by setDataSource; the lists read from it before stay valid.
     */
    public void close() {
        try {
            if (container != null) {
                container.close();
                // Clearing the field makes later getter calls return null instead of reading a
                // closed file.
                container = null;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
