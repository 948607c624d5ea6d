/*
 * Seven bytes cover a positive sample, -1, the most negative value, and a trailing odd byte that
 * must be dropped.
 */
package com.cylazo.stt.common;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.file.Files;

public class CommonFuncTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void readsLittleEndianPcm() throws Exception {
        File file = tmp.newFile("clip.pcm");
        Files.write(file.toPath(), new byte[]{0x01, 0x02, (byte) 0xff, (byte) 0xff, 0x00, (byte) 0x80, 0x7f});
        // The bytes 0x01, 0x02 read as 0x0201, because the first byte is the low one.
        assertArrayEquals(new short[]{0x0201, -1, Short.MIN_VALUE}, CommonFunc.readPCMFilebyte(file.getPath()));
    }
}
