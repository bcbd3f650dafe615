/*
 * Writes raw bytes to one file at a time: openRecord opens the stream and sets the recording flag,
 * recordData appends, and closeRecord closes it and clears the flag.
 */
package com.mm.android.avplaysdk;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class FileRecorder {
    private FileOutputStream m_fout;
    private boolean m_isRecording;

    public FileRecorder() {
        m_fout = null;
        m_isRecording = false;
    }

    public boolean openRecord(String filePath) {
        // Reopening closes any earlier stream first, so one recorder can be reused for several
        // files.
        if (null != m_fout) {
            try {
                m_fout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        try {
            // Creates or truncates the file; on failure the flag is left as it was.
            m_fout = new FileOutputStream(new File(filePath));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        }

        m_isRecording = true;

        return true;
    }

    public boolean recordData(byte[] data, int offset, int len) {
        try {
            // Needs a prior successful openRecord; an I/O error comes back as false instead of
            // being thrown.
            m_fout.write(data, offset, len);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }

        return true;
    }

    public void closeRecord() {
        if (null != m_fout) {
            try {
                m_fout.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        m_isRecording = false;
    }

    public boolean isRecording() {
        return m_isRecording;
    }
}
