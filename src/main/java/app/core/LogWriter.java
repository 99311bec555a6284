/*
 * Serves three unrelated jobs through the same three fields, and the constructor used decides
 * which method can run. With (buffer, count, state), execute() reads buffer as an UploadTask and
 * state as a TransportKey and reschedules with attempt count + 1. The no-argument form makes
 * buffer an array that put() fills with key and value pairs. The (request, count) form holds a
 * LogRequest and LogOptions for toBytes(). Each method casts the fields to the types its own
 * constructor stored.
 */
package app.core;

import encoding.BinaryConfig;
import encoding.BinaryEncoder;
import encoding.EncoderRegistry;
import encoding.EncoderSetup;
import encoding.LogRecord;
import encoding.OptionsAdapter;

import guard.GuardedSection;

import java.io.IOException;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.util.Arrays;
import java.util.HashMap;

import json.JsonConfig;
import json.JsonEncoderContext;

import logging.LogRequest;

import support.LogOptions;

import transport.TransportKey;

import upload.RetryScheduler;
import upload.UploadTask;

import values.ValueEntry;

public final class LogWriter implements GuardedSection {

    public Object buffer;
    public int count;
    public Object state;

    public LogWriter() {
        this.buffer = new Object[8];
        this.count = 0;
    }

    public LogWriter(Object buffer, int count, Object state) {
        this.buffer = buffer;
        this.state = state;
        this.count = count;
    }

    public LogWriter(LogRequest request, int count) {
        this.state = new LogOptions();
        this.buffer = request;
        EncoderSetup.init();
        this.count = count;
    }


    @Override
    public Object execute() {
        UploadTask task = (UploadTask) this.buffer;
        TransportKey key = (TransportKey) this.state;
        ((RetryScheduler) task.scheduler).schedule(key, this.count + 1, false);
        return null;
    }

    public void put(String key, ValueEntry value) {
        // Pairs are stored flat, with the key at count*2 and the value at count*2+1, so capacity
        // is checked against (count + 1) * 2 slots. A negative product means int overflow and is
        // rejected.
        if (((Object[]) this.buffer).length < (count + 1) * 2) {
            if ((count + 1) * 2 < 0) {
                throw new AssertionError("cannot store more than MAX_VALUE elements");
            }
            // Growth is one and a half times plus one, so 8 slots become 13. If that is still
            // short, the next power of two at or above the need is used: 2 slots with count 5 need
            // 12, highestOneBit(11) = 8, doubled to 16. An overflowed length is capped at
            // Integer.MAX_VALUE.
            int newLength = ((Object[]) this.buffer).length + (((Object[]) this.buffer).length >> 1) + 1;
            if (newLength < (count + 1) * 2) {
                int highestOneBit = Integer.highestOneBit((count + 1) * 2 - 1);
                newLength = highestOneBit + highestOneBit;
            }
            if (newLength < 0) {
                newLength = Integer.MAX_VALUE;
            }
            this.buffer = Arrays.copyOf((Object[]) this.buffer, newLength);
        }
        ((Object[])this.buffer)[count * 2] = key;
        ((Object[])this.buffer)[count * 2 + 1] = value;
        ++this.count;
    }

    /**
     * Format 0 produces JSON with nulls skipped, and any other value produces the binary encoding.
     * The options and adapter are set on the request before either encoder reads it.
     */
    public byte[] toBytes(int format) {
        ((LogOptions) this.state).jsonFormat = format == 0;
        ((LogOptions) this.state).enabled = Boolean.FALSE;
        ((LogRequest) this.buffer).encoder = new OptionsAdapter((LogOptions) this.state);

        try {
            EncoderSetup.init();
            EncoderRegistry registry = EncoderRegistry.INSTANCE;
            if (format != 0) {
                LogRecord record = new LogRecord((LogRequest) this.buffer);

                BinaryConfig config = new BinaryConfig();
                registry.configure(config);

                return new BinaryEncoder(new HashMap(config.encoders), new HashMap(config.valueEncoders), config.fallback).encode(record);
            }

            LogRecord record = new LogRecord((LogRequest) this.buffer);

            JsonConfig config = new JsonConfig();
            registry.configure(config);

            config.ignoreNulls = true;

            StringWriter sw = new StringWriter();

            try {
                JsonEncoderContext context = new JsonEncoderContext(sw, config.encoders, config.valueEncoders, config.fallback, config.ignoreNulls);
                context.add(record);
                context.finish();
                context.writer.flush();
            } catch (IOException e) {
                // write failures leave whatever was written so far
            }

            // The JSON text is returned as UTF-8 bytes; an encoding lookup failure is rethrown as
            // UnsupportedOperationException.
            return sw.toString().getBytes("utf-8");
        } catch (UnsupportedEncodingException ex) {
            throw new UnsupportedOperationException("Failed to covert logging to UTF-8 byte array", ex);
        }
    }

    /**
     * Leaves buffer and state null and count 0.
     */
    public LogWriter(int unused) {}
}
