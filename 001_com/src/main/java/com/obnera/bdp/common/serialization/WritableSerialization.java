/*
 * Converts Hadoop Writables to and from byte arrays through in-memory buffers. getDeserializer and
 * getSerializer return objects that must be opened before use and closed afterwards. open
 * allocates the buffer and data stream, and every later call resets and reuses that same pair, so
 * one instance holds state across calls.
 */
package com.obnera.bdp.common.serialization;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.apache.hadoop.conf.Configuration;
import org.apache.hadoop.conf.Configured;
import org.apache.hadoop.io.InputBuffer;
import org.apache.hadoop.io.OutputBuffer;
import org.apache.hadoop.io.Writable;
import org.apache.hadoop.util.ReflectionUtils;

/**
 * WritableSerialization
 */
public class WritableSerialization extends Configured {

    /**
     * Returns the deserializer for the given class.
     */
    public WritableDeserializer getDeserializer(Class<? extends Writable> c) {
        return new WritableDeserializer(getConf(), c);
    }

    /**
     * Returns the serializer for the given class.
     */
    public WritableSerializer getSerializer(Class<? extends Writable> c) {
        return new WritableSerializer();
    }

    /**
     * Deserializes byte arrays into Writables.
     */
    public static class WritableDeserializer extends Configured {

        private Class<?> writableClass;
        private InputBuffer bufferIn;
        private DataInputStream dataIn;

        public WritableDeserializer(Configuration conf, Class<?> c) {
            setConf(conf);
            this.writableClass = c;
        }

        public void open() {
            this.bufferIn = new InputBuffer();
            this.dataIn = new DataInputStream(bufferIn);
        }

        /**
         * When w is null, a fresh instance of the configured class is built by ReflectionUtils
         * with this configuration; otherwise w is refilled in place. The buffer is pointed at the
         * whole array from offset 0, and any bytes beyond what readFields consumes are ignored.
         */
        public Writable deserialize(byte[] input, Writable w) throws IOException {
            Writable writable;
            if (w == null) {
                //Object为Writable的实现类
                writable = (Writable) ReflectionUtils.newInstance(writableClass, getConf());
            } else {
                writable = w;
            }
            //从头读取整个输入
            bufferIn.reset(input, 0, input.length);

            //反序列化
            writable.readFields(dataIn);

            return writable;
        }

        public void close() throws IOException {
            dataIn.close();
        }
    }

    /**
     * Serializes Writables into byte arrays.
     */
    public static class WritableSerializer extends Configured {

        private OutputBuffer bufferOut;
        private DataOutputStream dataOut;

        public void open() {
            this.bufferOut = new OutputBuffer();
            this.dataOut = new DataOutputStream(bufferOut);
        }

        public byte[] serialize(Writable w) throws IOException {
            // Reset rewinds the shared buffer so that each result holds only this Writable.
            bufferOut.reset();

            w.write(dataOut);

            // getData returns the whole backing array, which can be longer than what was written,
            // so it is trimmed to getLength; the copy also stays valid after the next call reuses
            // the buffer. For example, an IntWritable yields a 4-byte array.
            return Arrays.copyOf(bufferOut.getData(), bufferOut.getLength());
        }

        public void close() throws IOException {
            dataOut.close();
        }
    }

}
