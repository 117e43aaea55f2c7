package com.fentatra.base.util;

import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * An output stream that writes gzip data, compressing blocks of input in parallel.
 */
public class ParallelGZIPOutputStream extends FilterOutputStream {

   /**
    * Intermediary processing block. Deflates the initial bytes and keeps them in memory.
    */
   private static class Block implements Callable<byte[]> {

      /**
       * The size of all data in the block.
       */
      private int size = 0;
      /**
       * The data to deflate.
       */
      private final byte[] data = new byte[512 * 2 * 1024];
      /**
       * Thread local compression data.
       */
      private static final ThreadLocal<State> threadState = new ThreadLocal<State>() {
         protected State initialValue() {
            return new State();
         }
      };

      /**
       * Thread local compression data.
       */
      private static class State {
         /**
          * The deflater used for compression.
          */
         private final Deflater deflater = createDeflater();
         /**
          * The stream that the deflater writes to.
          */
         private final ByteArrayOutputStream bytes = new ByteArrayOutputStream(512 * 2 * 1024);
         /**
          * The stream that deflates into the bytes buffer.
          */
         private final DeflaterOutputStream output = createDeflaterStream(bytes, deflater);
      }

      @Override
      public byte[] call() throws Exception {
         // Deflate the contents of the block
         final State state = threadState.get();
         state.deflater.reset();
         state.bytes.reset();
         state.output.write(data, 0, size);
         state.output.flush();

         // Return the data
         return state.bytes.toByteArray();
      }

      @Override
      public String toString() {
         return "Block(" + size + "/" + data.length + " bytes)";
      }

   }

   /**
    * The Executor to use when compressing in parallel.
    */
   private final ExecutorService executor;

   /**
    * The requested number of parallel threads.
    */
   private final int threads;

   /**
    * The CRC32 of the uncompressed input data.
    */
   private final CRC32 crc = new CRC32();

   /**
    * Holds the running list of deflated blocks.
    */
   private final BlockingQueue<Future<byte[]>> pending;

   /**
    * The current block being populated.
    */
   private Block current = new Block();

   /**
    * The total size of the data written to the stream.
    */
   private int inputSize = 0;

   /**
    * Whether the stream has been closed.
    */
   private boolean closed = false;

   /**
    * Creates a new stream for GZIP compression.
    * 
    * @param out the output stream to which to write the GZIP data.
    * @throws IOException problem.
    */
   public ParallelGZIPOutputStream(final OutputStream out) throws IOException {
      this(out, Runtime.getRuntime().availableProcessors());
   }

   /**
    * Creates a new stream for GZIP compression.
    * 
    * @param out the output stream to which to write the GZIP data.
    * @param nThreads the number of parallel threads to use.
    * @throws IOException problem.
    */
   public ParallelGZIPOutputStream(final OutputStream out, final int nThreads) throws IOException {
      this(out, Executors.newCachedThreadPool(new ThreadFactory() {

         @Override
         public Thread newThread(Runnable r) {
            final Thread thread = new Thread(r);
            thread.setDaemon(true);
            return thread;
         }

      }), nThreads);
   }

   /**
    * Creates a new stream for GZIP compression.
    * 
    * @param out the output stream to which to write the GZIP data.
    * @param nThreads the number of parallel threads to use.
    * @param executor the executor that compresses the blocks.
    * @throws IOException problem.
    */
   public ParallelGZIPOutputStream(final OutputStream out, final ExecutorService executor, final int nThreads) throws IOException {
      super(out);
      this.executor = executor;
      threads = nThreads;
      pending = new ArrayBlockingQueue<Future<byte[]>>(nThreads);
      out.write(new byte[] { // Gzip header
            (byte) 31, (byte) 139, // Magic number
            (byte) 8, // Compression method, 8 = deflate
            (byte) 0, // Flags
            (byte) 0, (byte) 0, (byte) 0, (byte) 0, // Modified time
            (byte) 0, // Extra flags
            (byte) 3 // Operating system
      });
   }

   private static Deflater createDeflater() {
      return new Deflater(Deflater.DEFAULT_COMPRESSION, true);
   }

   private static DeflaterOutputStream createDeflaterStream(final OutputStream out, final Deflater deflater) {
      return new DeflaterOutputStream(out, deflater, 512, true);
   }

   @Override
   public void write(final int b) throws IOException {
      final byte[] buf = new byte[1];
      buf[0] = (byte) b;
      write(buf);
   }

   @Override
   public void write(final byte[] buf, int off, int len) throws IOException {
      // Keep track of the CRC
      crc.update(buf, off, len);
      inputSize += len;

      while (len > 0) {
         final int copied;

         // Copy what we can
         if (len < current.data.length - current.size) {
            copied = len;
            System.arraycopy(buf, off, current.data, current.size, len);
            current.size += len;

            return;
         } else {
            copied = current.data.length - current.size;
            System.arraycopy(buf, off, current.data, current.size, copied);
            current.size += copied;
            off += copied;
            len -= copied;
            submitBlock();
         }

      }

   }

   private void submitBlock() throws IOException {
      // Check if any blocks are complete
      writePending(threads - 1);

      // Send of the compression request
      pending.add(executor.submit(current));
      current = new Block();
   }

   /**
    * Drain all completed blocks to the output stream.
    * 
    * @throws IOException problem.
    * @throws InterruptedException thread interrupt.
    * @throws ExecutionException exec problem.
    */
   private void drainCompleted() throws IOException, InterruptedException, ExecutionException {
      Future<byte[]> completed = null;
      // While we have completed blocks, write them
      while ((completed = pending.peek()) != null && completed.isDone()) {
         pending.remove();
         // Write the block synchronously
         out.write(completed.get());
      }
   }

   /**
    * Ensure that the number of in flight requests is equal to or less than the max parameter.
    * 
    * @param max number of pending blocks to leave outstanding.
    * @throws IOException problem.
    */
   private void writePending(final int max) throws IOException {
      try {
         while (pending.size() > max) {
            final Future<byte[]> completed = pending.remove();
            // Write the block synchronously
            out.write(completed.get());
         }
         // Check for completions
         drainCompleted();
      } catch (ExecutionException ee) {
         throw new IOException(ee);
      } catch (InterruptedException ee) {
         throw new InterruptedIOException();
      }
   }

   @Override
   public void flush() throws IOException {
      if (current.size > 0) {
         submitBlock();
      }
      // Waits for all in flight requests to finish
      writePending(0);
      super.flush();
   }

   @Override
   public void close() throws IOException {
      try {
         // Guard against multiple close calls
         if (!closed) {
            try {
               // Ensure everything is written
               flush();

               // Write the final empty block to terminate the deflate stream
               final Deflater deflater = createDeflater();
               try {
                  createDeflaterStream(out, deflater).finish();
               } finally {
                  deflater.end();
               }

               // Write the GZIP trailer: CRC32 and input size, little-endian
               final ByteBuffer trailer = ByteBuffer.allocate(8);
               trailer.order(ByteOrder.LITTLE_ENDIAN);
               trailer.putInt((int) crc.getValue());
               trailer.putInt(inputSize);
               out.write(trailer.array());
               out.flush();
            } finally {
               // Mark the stream as closed
               closed = true;
               out.close();
            }
         }
      } finally {
         executor.shutdown();
      }
   }

}
