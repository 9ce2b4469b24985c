/*
 * Stores each ECG record as XML and removes the data, header and cache files a record points to.
 * It plugs into LocalDataFileManager by supplying a parser to read a record back and a writer to
 * serialize one. It also supplies the record's tid as the file key, plus a FileNameAffix taken
 * from FileLocation's HEAD_FILE directory and suffix. The parser and writer use the same element
 * names as the database columns mapped by EcgRecordDao, so both storage forms carry the same
 * fields.
 */
package com.caltetro.data.local_record.storage;

import com.caltetro.strings.StringUtils;
import com.caltetro.data.local_record.type.EcgRecordInfoType;
import com.caltetro.filemanager.base.FileNameAffix;
import com.caltetro.filemanager.base.LocalDataFileManager;
import com.caltetro.filemanager.util.FileLocation;
import com.caltetro.localdata.type.AbstructLocalDataType;
import com.caltetro.xml.model.XmlEntity;
import com.caltetro.xml.parse.StreamParser;
import com.caltetro.xml.parse.XmlParser;
import com.caltetro.xml.write.StreamWriter;
import com.caltetro.xml.write.XmlWriter;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

public class EcgRecordStorage extends LocalDataFileManager {
    @Override
    protected StreamParser<EcgRecordInfoType> createReader() {
        return new EcgRecordParser();
    }

    /**
     * This is the typed overload, reached from the generic createWriter below. Each call makes a
     * new writer bound to one record.
     */
    protected StreamWriter createWriter(EcgRecordInfoType data) {
        return new EcgRecordWriter(data);
    }

    /**
     * Joins the HEAD_FILE directory prefix, the tid and the suffix of the requested type. The
     * directory stays the head-file one whatever type is asked for; only the ending changes.
     */
    public String buildFilePath(EcgRecordInfoType data, FileLocation.FileType type) {
        return affix.prefix + getTid(data) + FileLocation.getSuffix(type);
    }

    @Override
    protected String getKey(AbstructLocalDataType data) {
        return getTid((EcgRecordInfoType) data);
    }

    @Override
    protected FileNameAffix createAffix() {
        FileNameAffix affix = new FileNameAffix();
        affix.prefix = FileLocation.getDirectory(FileLocation.FileType.HEAD_FILE);
        affix.suffix = FileLocation.getSuffix(FileLocation.FileType.HEAD_FILE);
        return affix;
    }

    protected String getTid(EcgRecordInfoType data) {
        return data.tid;
    }

    @Override
    public void update(AbstructLocalDataType data) {
        deleteFiles((EcgRecordInfoType) data);
    }

    @Override
    protected StreamWriter createWriter(AbstructLocalDataType data) {
        return createWriter((EcgRecordInfoType) data);
    }

    public void deleteFiles(EcgRecordInfoType recordInfo) {
        // The content file and its header are removed only when StringUtils.isNotEmpty accepts
        // contentFilePath. File.delete results are ignored, so files that are already missing are
        // passed over without error.
        if (StringUtils.isNotEmpty(recordInfo.contentFilePath)) {
            File file = new File(recordInfo.contentFilePath);
            file.delete();
            // the header file sits next to the data file
            String headPath = recordInfo.contentFilePath.replace(".hkd", ".hkh");
            file = new File(headPath);
            file.delete();
        }

        // The cache file is removed separately from the content path whenever cachePath is
        // non-null.
        if (recordInfo.cachePath != null) {
            File file = new File(recordInfo.cachePath);
            file.delete();
        }

    }

    /**
     * Reads one record from the XML that EcgRecordWriter produces. Elements are matched by name
     * rather than by position, so their order in the file does not matter.
     */
    protected class EcgRecordParser extends XmlParser {
        public EcgRecordParser() {
        }

        @Override
        protected XmlEntity readElement(XmlPullParser parser)
                throws IOException, XmlPullParserException {
            return parseRecord(parser);
        }

        protected EcgRecordInfoType parseRecord(XmlPullParser parser)
                throws IOException, XmlPullParserException {
            EcgRecordInfoType data = new EcgRecordInfoType();

            // Each pass looks at the current event's name and then moves one event on with
            // parser.next at the end of the loop, stopping at the end of the document.
            while (parser.getEventType() != XmlPullParser.END_DOCUMENT) {
                String elementName = parser.getName();
                if ("ecg_record"
                        .equals(elementName)) {
                    // getAttributeCount returns -1 on an END_TAG, so the closing ecg_record tag
                    // runs no iterations. On the start tag, a later tid or id attribute overwrites
                    // an earlier one.
                    for (int i = 0, count = parser.getAttributeCount(); i < count; i++) {
                        String name = parser.getAttributeName(i);
                        String value = parser.getAttributeValue(i);
                        if ("tid".equals(name) || "id".equals(name)) {
                            data.tid = value;
                        }
                    }
                } else if ("local_user_id".equals(elementName) || "patient_id".equals(elementName)) {
                    // nextText returns the element's text and leaves the parser on its END_TAG,
                    // which the parser.next at the end of the loop then steps past.
                    data.localUserId = parser.nextText();
                } else if ("create_time"
                        .equals(elementName)) {
                    // The parse calls throw NumberFormatException on empty or malformed text. That
                    // exception is not caught here, so it ends the read.
                    data.createTime = Long.parseLong(parser.nextText());
                } else if ("avg_hr"
                        .equals(elementName)) {
                    data.avgHr = Integer.parseInt(parser.nextText());
                } else if ("max_hr"
                        .equals(elementName)) {
                    data.maxHr = Integer.parseInt(parser.nextText());
                } else if ("min_hr"
                        .equals(elementName)) {
                    data.minHr = Integer.parseInt(parser.nextText());
                } else if ("max_hr_index"
                        .equals(elementName)) {
                    data.maxHrIndex = Integer.parseInt(parser.nextText());
                } else if ("min_hr_index"
                        .equals(elementName)) {
                    data.minHrIndex = Integer.parseInt(parser.nextText());
                } else if ("status"
                        .equals(elementName)) {
                    data.status = Integer.parseInt(parser.nextText());
                } else if ("total_time"
                        .equals(elementName)) {
                    data.totalTime = Float.parseFloat(parser.nextText());
                } else if ("memo"
                        .equals(elementName)) {
                    data.memo = parser.nextText();
                } else if ("content_file_path"
                        .equals(elementName)) {
                    data.contentFilePath = parser.nextText();
                } else if ("cache_path".equals(elementName))
                    data.cachePath = parser.nextText();
                else if ("has_mdf_memo"
                        .equals(elementName)) {
                    data.hasMdfMemo = Integer.parseInt(parser.nextText());
                } else if ("has_mdf_pctid"
                        .equals(elementName)) {
                    data.hasMdfPctid = Integer.parseInt(parser.nextText());
                } else if ("base_line".equals(elementName))
                    data.baseLine = Integer.parseInt(parser.nextText());
                else if ("sample_rate".equals(elementName))
                    data.sampleRate = Integer.parseInt(parser.nextText());
                else if ("is_flitter".equals(elementName))
                    data.isFlitter = Integer.parseInt(parser.nextText());
                else if ("lead_type".equals(elementName))
                    data.leadType = Integer.parseInt(parser.nextText());
                else if ("systolic_pressure".equals(elementName))
                    data.systolicPressure = Integer.parseInt(parser.nextText());
                else if ("diastolic_pressure".equals(elementName))
                    data.diastolicPressure = Integer.parseInt(parser.nextText());
                else if ("blood_sugar".equals(elementName))
                    data.bloodSugar = Float.parseFloat(parser.nextText());
                else
                    skipElement(parser);

                parser.next();
            }

            // Elements absent from the file leave those fields as a freshly constructed
            // EcgRecordInfoType has them. The writer leaves out memo, content_file_path and
            // cache_path when they are empty.
            return data;
        }
    }

    /**
     * Writes one record as an ecg_record element. The tid is an attribute and every other field is
     * a child element named like its database column.
     */
    protected class EcgRecordWriter extends XmlWriter {
        EcgRecordInfoType record;

        public EcgRecordWriter(EcgRecordInfoType record) {
            this.record = record;
        }

        @Override
        protected void writeBody(XmlSerializer s) throws IOException {
            // XmlSerializer accepts attributes only straight after startTag and before any child
            // element opens, so tid must be written here first.
            s.startTag("", "ecg_record");
            s.attribute("", "tid", record.tid);
            s.startTag("",
                    "local_user_id");
            s.text(record.localUserId);
            s.endTag("",
                    "local_user_id");

            s.startTag("", "create_time");
            s.text(String.valueOf(record.createTime));
            s.endTag("", "create_time");

            s.startTag("", "avg_hr");
            s.text(String.valueOf(record.avgHr));
            s.endTag("", "avg_hr");

            s.startTag("", "max_hr");
            s.text(String.valueOf(record.maxHr));
            s.endTag("", "max_hr");

            s.startTag("", "min_hr");
            s.text(String.valueOf(record.minHr));
            s.endTag("", "min_hr");

            s.startTag("", "max_hr_index");
            s.text(String.valueOf(record.maxHrIndex));
            s.endTag("", "max_hr_index");

            s.startTag("", "min_hr_index");
            s.text(String.valueOf(record.minHrIndex));
            s.endTag("", "min_hr_index");

            s.startTag("", "status");
            s.text(String.valueOf(record.status));
            s.endTag("", "status");

            s.startTag("", "total_time");
            s.text(String.valueOf(record.totalTime));
            s.endTag("", "total_time");

            // An optional text field is written only when StringUtils.isNotEmpty accepts it. An
            // empty memo therefore produces no element, and the parser leaves memo untouched on
            // read.
            if (StringUtils.isNotEmpty(record.memo)) {
                s.startTag("", "memo");
                s.text(record.memo);
                s.endTag("", "memo");
            }

            if (StringUtils.isNotEmpty(record.contentFilePath)) {
                s.startTag("", "content_file_path");
                s.text(record.contentFilePath);
                s.endTag("", "content_file_path");
            }

            if (StringUtils.isNotEmpty(record.cachePath)) {
                s.startTag("", "cache_path");
                s.text(record.cachePath);
                s.endTag("", "cache_path");
            }
            // The modify flags are written as the int codes set through MemoModifyFlag and
            // PctidModifyFlag, and the parser reads them back with Integer.parseInt.
            s.startTag("", "has_mdf_memo");
            s.text(String.valueOf(record.hasMdfMemo));
            s.endTag("", "has_mdf_memo");

            s.startTag("", "has_mdf_pctid");
            s.text(String.valueOf(record.hasMdfPctid));
            s.endTag("", "has_mdf_pctid");

            s.startTag("", "base_line");
            s.text(String.valueOf(record.baseLine));
            s.endTag("", "base_line");

            s.startTag("", "sample_rate");
            s.text(String.valueOf(record.sampleRate));
            s.endTag("", "sample_rate");

            s.startTag("", "is_flitter");
            s.text(String.valueOf(record.isFlitter));
            s.endTag("", "is_flitter");

            s.startTag("", "lead_type");
            s.text(String.valueOf(record.leadType));
            s.endTag("", "lead_type");

            s.startTag("", "systolic_pressure");
            s.text(String.valueOf(record.systolicPressure));
            s.endTag("", "systolic_pressure");

            s.startTag("", "diastolic_pressure");
            s.text(String.valueOf(record.diastolicPressure));
            s.endTag("", "diastolic_pressure");

            // Numbers go out through String.valueOf, which Float.parseFloat and Integer.parseInt
            // read back, so a value of 5.5 is written as the text 5.5 and parses to the same
            // number.
            s.startTag("", "blood_sugar");
            s.text(String.valueOf(record.bloodSugar));
            s.endTag("", "blood_sugar");

            s.endTag("", "ecg_record");
        }
    }
}
