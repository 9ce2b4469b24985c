/*
 * Checks that UploadEcgResultParser still finds record_id when it follows a timestamp element in
 * the reply.
 */
package com.caltetro.web.response;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BaseResultParserTest {

    @Test
    public void elementsAfterTimestampAreStillRead() throws Exception {
        String reply = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><code>0</code><info>ok</info>"
                + "<timestamp>1704164645000</timestamp><record_id>R9</record_id>";
        // webRecordId takes the text of the record_id element.
        assertEquals("R9", new UploadEcgResultParser().parse(new ByteArrayInputStream(reply.getBytes("UTF-8"))).webRecordId);
    }
}
