/*
 * Runs a Salesforce Bulk API query: it creates a job plus one query batch, spawns worker tasks
 * that download result files, and parses each downloaded CSV file back into this object as cells
 * and rows. execute builds the shared state (context, file store, column map, job factory, XML
 * helper, endpoint) before createJob, then creates the result queue, workers and batch tracker
 * before runWorkers. runWorkers alternates between polling batch status, which puts result URLs on
 * resultQueue for the workers, and reading any file a worker has ready. Parsed cells go either
 * into a RowBuffer written to the ResultWriter or, in legacy mode, into context attributes through
 * StreamingRowSink.
 */
package CyroLor;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedList;

public class BulkQueryJob implements InputSource, RowSink, SoapCall
{
   /**
    * legacyMode is the inverse of request.isSerial(); resultWriter is taken here only outside
    * legacy mode, and execute assigns it again in both modes.
    */
   public BulkQueryJob(BulkRequest request)
   {
      this.request = request;
      this.legacyMode = !request.isSerial();
      
      if (!legacyMode)
         this.resultWriter = request.getResultWriter();
         
      aliasEnabled = request.useAliases();
   }
   
   @Override
   public String getName()
   {
      return null;
   }

   /**
    * Messages are dropped until execute has set logger.
    */
   private void logInfo(String msg)
   {
      if (logger != null)
         logger.log(2, Log.BULK,"[Salesforce|Batch] " + msg);
   }
      
   /**
    * Makes two POSTs: the first sends jobRequest filled with the operation, escaped object name
    * and concurrency mode and keeps /jobInfo/id as jobId; the second posts the SOQL as a CSV body
    * to that job's batch URL and keeps /batchInfo/id as dummyBatchId. Needs endpoint, jobFactory,
    * xmlHelper and context set by execute first.
    */
   private void createJob(boolean parallel) throws SfException
   {
      String obj = PlatformUtils.escapeXml(request.getObjectName());
            
      JobRequest job = jobFactory.newJob(endpoint,SalesforceSoapAction.sessionId(context),logger);
      
      try
      {
         xmlHelper.reset();
         xmlHelper.setBuffered(true);
         // For example, isQueryAll true and parallel false fill the template with queryAll, the
         // escaped object name and Serial.
         String op = (request.isQueryAll()) ? "queryAll" : "query";
         job.setBody(Messages.format(jobRequest,new String[]{op,obj,((parallel) ? "Parallel" : "Serial")}));
         String response = job.send("post");
         xmlHelper.parse(response);
         xmlHelper.select("/jobInfo/id");
         jobId = xmlHelper.getText();
      }
      catch (Exception e1)
      {
         // Builds the failure message from /error/exceptionMessage of the error response; the
         // inner catch covers a failure while doing so and falls back to the messages of e1 and
         // e2.
         try
         {
            xmlHelper.reset();
            xmlHelper.parse(job.getErrorResponse());
            xmlHelper.select("/error/exceptionMessage");
            throw ExceptionUtil.wrap(e1,"Failed to create job: " + xmlHelper.getText());
         }
         catch (Exception e2)
         {
            throw ExceptionUtil.wrap(e1,"Failed to create job: "+ PlatformUtils.getMessage(e1)+": "+ PlatformUtils.getMessage(e2));
         }
      }
      
      // The batch URL is the job's "batch" path under endpoint, and the batch request is sent as
      // text/csv in UTF-8.
      String url = new ParamHelper.JobUrl(endpoint).withIds(new String[]{jobId,"batch"}).toXml(false);

      job = jobFactory.newJob(url,"text/csv; charset=UTF-8",SalesforceSoapAction.sessionId(context),logger);
            
      try
      {
         job.setBody(request.getSoql());
         xmlHelper.reset();
         xmlHelper.parse(job.send("post"));
         xmlHelper.select("/batchInfo/id");
         dummyBatchId = xmlHelper.getText();
      }
      catch (Exception e)
      {
         throw ExceptionUtil.wrap(e,"Failed to create batch:");
      }
   }
   
   /**
    * GETs the result list of a finished batch and, for each child element named "result", builds
    * "batchId|resultId|url"; for batch B1 and result R7 that is "B1|R7|" followed by baseurl with
    * R7 appended. Entries wait in pendingResults in deferred mode, otherwise go straight to
    * resultQueue for the workers. Returns the number of result elements.
    */
   private int fetchBatchResults(String batchId) throws SfException
   {
      // get result ids for batch
      int count = 0;
      
      String baseurl = new ParamHelper.JobUrl(endpoint).withIds(new String[]{jobId,"batch",batchId,"result"}).toXml(false);
            
      logInfo("Fetching results of batch " + batchId);
      JobRequest job = jobFactory.newJob(baseurl,null,SalesforceSoapAction.sessionId(context),logger);
      xmlHelper.reset();
      xmlHelper.setBuffered(true);
      xmlHelper.parse(job.send("get"));
      xmlHelper.select("/result-list");
      
      for (int i=0; i<xmlHelper.count(); i++)
      {
         // Children are selected 1-based; reselecting /result-list at the end of each pass makes
         // count() refer to the list again on the next check.
         xmlHelper.select("/result-list/[" + (i+1) + "]");
         
         if (PlatformUtils.equalsIgnoreCase("result",xmlHelper.getName()))
         {
            String results_id = xmlHelper.getText();
            logInfo("Enqueuing result " + results_id + " for batch " + batchId);
            String value = batchId + "|" + results_id + "|" + new ParamHelper.JobUrl(baseurl).withIds(new String[]{results_id}).toXml(false);
            
            if (deferredResults)
               pendingResults.add(value);
            else
               resultQueue.add(value);
               
            count++;
         }
         
         // resultsEnqueued counts every child visited, not only the "result" elements.
         if (deferredResults)
            resultsEnqueued++;
         
         xmlHelper.select("/result-list");
       }
       
       logInfo("Batch " + batchId + " had " + count + " results");
       
       return count;
   }
  
   /**
    * Loops until the tracker reports complete, sleeping pollInterval ms on lock between polls;
    * runWorkers calls it once before reading any file.
    */
   private void pollUntilDone() throws SfException
   {
      while (true)
      {
         if (!batchTracker.isComplete())
         {
            pollBatches();

            if (!batchTracker.isComplete()) 
                PlatformUtils.sleep(lock, pollInterval, true);
         }
         else
            break;
      }
   }

   private void pollBatches() throws SfException
   {
      // check batch status
      long time = System.currentTimeMillis();
      
      // Deferred flush: when pending entries exist and resultsEnqueued equals the tracker's count
      // minus one, or the tracker holds a single batch, all pending entries move to resultQueue
      // and no status poll happens. With a count of 3 and resultsEnqueued 2 the flush runs. pop
      // takes from the head, so queue order is kept.
      if (deferredResults && resultsEnqueued > 0 && pendingResults.size() > 0 &&
          (resultsEnqueued == batchTracker.count() - 1 ||
          batchTracker.count() == 1))
      {
          while (pendingResults.size() > 0)
              resultQueue.add(pendingResults.pop());
              
         return;
      }
      
      // Calls closer than pollInterval ms apart return at once; this matters because endRow also
      // calls pollBatches while files are parsed. runWorkers resets lastPollTime to 0 so its first
      // call polls.
      if ((time - lastPollTime) < pollInterval)
         return;
         
      lastPollTime = time;
      
      batchTracker.poll(logger);
      String batchId;
     
      // Each batch id the tracker hands out has its results fetched and is then marked done with
      // its result count.
      while ((batchId = batchTracker.nextBatchId()) != null)
      {
         int n = fetchBatchResults(batchId);
         batchTracker.markDone(batchId,n);
      }
    }
      
    /**
     * Posts state Closed for the job; runWorkers calls it in its finally block.
     */
    public void closeJob() throws SfException
    {
       String url = new ParamHelper.JobUrl(endpoint).withIds(new String[]{jobId}).toXml(false);
       JobRequest job = jobFactory.newJob(url,SalesforceSoapAction.sessionId(context),logger);
       job.setBody("<?xml version=\"1.0\" encoding=\"UTF-8\"?><jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\"><state>Closed</state></jobInfo>");
       job.send("post");
    }
       
    /**
     * After pollUntilDone, repeats until the tracker is done: poll, take a ready record from the
     * next worker in round-robin order, parse its file, then delete the file and drop its batch
     * from the tracker. Sleeps pollInterval ms when no worker has a record ready.
     */
    private void runWorkers(BulkBatch[] batches) throws SfException
    {           
      lastPollTime = 0;
      int x = 0;
      InputStream is = null;
      byte[] buf = new byte[8192];
      // uploadStream receives the reader's text through onText and feeds the sink chosen by
      // createRowSink.
      uploadStream = new CsvUploadStream(createRowSink());
      Utf8Reader parser = null;
      
      try
      {
         pollUntilDone();
         
         while (true)
         {
            if (batchTracker.isDone())
               break;
               
            pollBatches();
            RecordMap rm = null;
         
            for (int i=0; i<batches.length; i++)
            {
               // x advances before use, so the search starts one past the last worker served; with
               // 3 workers and x at 2 it checks workers 0, 1, 2.
               x = (x + 1) % batches.length;
               BulkBatch current = batches[x];
               
               if (current.hasReady(0))
               {
                  rm = current.nextRecord();
                  context.getSession().setKeepAlive(true);
                  context.putAttribute("_refreshTimeOutIterator", "true");
                  context.flush();
                  
                  if (aliasEnabled)
                     context.getSession().getAttributes().remove("_refreshtimeoutiterator");
                     
                  break;
               }
            }
            
            if (rm != null)
            { 
               String fileid = rm.get("filename");
               
               try
               {
                  is = fileStore.openFile(context, fileid);
                  
                  if (is != null)
                  {
                     // Per-file reset: the first parsed row is treated as the header row, the
                     // batch id comes from the record, a new reader is created and any earlier
                     // error is cleared.
                     expectingHeaderRow = true;
                     currentBatchId = rm.get("batchid");
                     parser = SalesforceSoapAction.newReader(BulkQueryJob.this, context);
                     error = null;
                     logInfo("Got next file from download worker, reading file " + fileid);
          
                     // Feeds 8192-byte chunks to the reader until end of stream; an exception from
                     // read or parse is kept in error (only the first) and ends the loop on the
                     // next pass.
                     while (true)
                     {
                        try
                        {
                           if (error != null)
                              break;
                              
                           int r = is.read(buf);
                           
                           if (r <= 0)
                              break;
                              
                           parser.parse(buf, 0, r);
                        }
                        catch (Exception e1)
                        {
                           if (error == null)
                              error = e1;
                        }
                     }
                     
                     // buf still holds the last chunk read; in alias mode a file whose chunk
                     // matches the no-records text is kept as an empty batch, and any other file
                     // sets hasResults.
                     if (PlatformUtils.matchesIgnoreCase(PlatformUtils.toStr(buf),"Records not found for this query",true) && aliasEnabled)
                        emptyBatches.add(new BatchRef(jobId,currentBatchId));
                     else
                        hasResults = true;
                     
                     // A partly filled row buffer left by this file is written and cleared so the
                     // next file's rows start in a fresh buffer.
                     if (currentRow != null && currentRow.size() > 0)
                     {
                        resultWriter.writeRow(currentRow);
                        context.flush();
                        currentRow = null;
                     }
                     
                     // Errors from finish(false) are ignored; nulling parser keeps the outer
                     // finally from finishing it a second time.
                     try {parser.finish(false);} catch (Exception ignore){}
                     parser = null;
                     uploadStream.finishFile();
                     logInfo("Current file completed, deleting " + fileid);
                     
                     // The stored error is thrown only after the file is finished; the finally
                     // below still closes the stream, deletes the file and removes the batch.
                     if (error != null)
                        throw ExceptionUtil.wrap(error,"Could not process data in batch file (" + fileid + "): " + PlatformUtils.getMessage(error));
                  }
                  else
                     break; // a missing file ends the reading loop
               }
               finally
               {
                  if (is != null)
                  {
                     try {is.close();} catch (Exception ignore){}
                     is = null;
                  }
               
                  // The file is deleted and its batch removed whether or not reading succeeded; an
                  // SfException from remove is swallowed.
                  fileStore.delete(fileid);
                  
                  try
                  {
                     batchTracker.remove(rm.get("batchid"));
                  }
                  catch (SfException ex)
                  {
                     //don't care
                  }                  
               }
            }
            else
               PlatformUtils.sleep(lock,pollInterval,true);
         }
         
         // Query references for empty batches are written only when no file in the job had
         // results.
         if (!hasResults)
         {
            for (BatchRef emptyBatch : emptyBatches)
               writeQueryRef(emptyBatch);
         }
      }
      finally
      {
         // Each cleanup step swallows its own exception so later steps and closeJob are still
         // reached; parser is non-null here only when a file was interrupted.
         try {uploadStream.close();} catch (Exception e){}      
         
         try
         {
            if (parser != null)
               parser.finish(true);
         }
         catch (Exception e)
         {
            //don't care
         }
         finally
         {
            parser = null;           
         }
   
         try
         {
            if (is != null)
               is.close();
         }
         catch (Exception e2)
         {
            //don't care
         }
         
         closeJob();
      }
   }

   /**
    * Legacy mode sets QueryJobId and QueryBatchId as context attributes and flushes; otherwise a
    * row with only those two mapped columns set is written, starting the writer through
    * writeHeaders when no row buffer exists yet.
    */
   private void writeQueryRef(BatchRef emptyBatch) throws SfException
   {
      if (legacyMode)
      {
         context.putAttribute("QueryJobId", emptyBatch.getJobId());
         context.putAttribute("QueryBatchId", emptyBatch.getBatchId());
         context.flush();
      }
      else
      {
         if (currentRow == null)
         {
            writeHeaders();
            currentRow = resultWriter.newRow();
         }
                  
         currentRow.reset();
         currentRow.set(columnMap.indexOf("QueryJobId"),emptyBatch.getJobId());
         currentRow.set(columnMap.indexOf("QueryBatchId"),emptyBatch.getBatchId());
                  
         resultWriter.writeRow(currentRow);
         context.flush();
         currentRow = null;
      }
   }
   
   /**
    * Immutable pair of job id and batch id for a batch that returned no records.
    */
   class BatchRef
   {
      public BatchRef(String job, String batch)
      {
         this.jobId = job;
         this.batchId = batch;
      }
      
      public String getJobId(){return jobId;}
      public String getBatchId(){return batchId;}
      
      public final String jobId;
      public final String batchId;
   }
   
   /**
    * Legacy mode gets a StreamingRowSink that writes cells to context attributes; otherwise this
    * object buffers cells into RowBuffers.
    */
   private RowSink createRowSink()
   {
      RowSink sink = null;
      
      if (legacyMode)
         sink = new StreamingRowSink(this,context);
      else
         sink = this;
         
      return sink;
   }
   
   /**
    * Legacy-mode sink that shares expectingHeaderRow, error, headers and the ids with its owner.
    * Header cells are collected as names; each later cell is stored as a context attribute named
    * by the header at the same position, and the context is flushed once per row.
    */
   class StreamingRowSink implements RowSink
   {     
      public StreamingRowSink(final BulkQueryJob out, RequestContext context)
      {
         this.context = context;
         this.owner = out;
         this.context.getSession().setKeepAlive(true);
      }
      
      @Override
      public void addCell(String value)
      {
         if (owner.error != null)
            return;
         
         if (owner.expectingHeaderRow)
         {
            // headerPending is cleared after the first header row and never set again, so header
            // names are collected from the first file only and reused for later files.
            if (this.headerPending)
               owner.headers.add(value);
                  
            try
            {
               // addFilter("*") is called for each header cell; an SfException there is ignored.
               this.context.getSession().addFilter("*");
            }
            catch (SfException ex)
            {
               //ignore exception here
            }
         }
         else
         {
            try
            {
               // With headers [Id, Name], the second cell of a row is stored under the attribute
               // Name.
               this.context.putAttribute(owner.headers.get(rowIndex), value);
            }
            catch (SfException ex)
            {
               owner.error = ex;
            }
            
            rowIndex++;
         }
      }
      
      @Override
      public void endRow()
      {
         if (owner.error != null)
            return;
         
         if (owner.expectingHeaderRow)
         {
            // At the end of a header row the sink switches to data rows and polls batches; any
            // failure goes to owner.error, which turns later cells and rows into no-ops.
            owner.expectingHeaderRow = false;
            headerPending = false;
            
            try
            {
               owner.pollBatches();
            }
            catch (SfException ex)
            {
               owner.error = ex;
            }
         }
         else
         {
            // Resetting rowIndex makes the next row map from the first header again.
            rowIndex = 0;
            
            try
            {
               if (owner.aliasEnabled)
               {
                  context.putAttribute("QueryJobId", owner.jobId);
                  context.putAttribute("QueryBatchId", owner.currentBatchId);
               }
               
               context.flush();
            }
            catch (SfException ex)
            {
               owner.error = ex;
            }
         }
      }
      
      private boolean headerPending = true;
      private int rowIndex = 0;
      private final RequestContext context;
      private final BulkQueryJob owner;
    };
   
   /**
    * Reads connection, statement, statestore and query from context attributes and the settings
    * BulkPageSize (2000 if unset), BulkQueryTimeout in minutes (20), MaxThreads (5, forced to 1
    * when parallel is not allowed) and BulkPollingInterval in ms (500). The file store is closed
    * in the outer finally however the job ends.
    */
   @Override
   public void execute(final RequestContext context) throws SfException
   {
      ServiceContext ctx = (ServiceContext)context.getAttribute("connection");
      StatementHandle stmnt = (StatementHandle)context.getAttribute("statement");      
      this.context = context;
      this.fileStore = FileStore.open(ctx,stmnt);      
      
      String obj = PlatformUtils.escapeXml(request.getObjectName());
      boolean parallel = request.isParallelAllowed();
      boolean retrieveResults = request.isAsync();
      this.deferredResults = FeatureFlags.isDeferred(this.context);
      this.removeBom = SalesforceSoapAction.removesBom(this.context);
      this.removePrivateChars = SalesforceSoapAction.removesPrivateChars(this.context);      

      this.useFieldAliases = BaseSalesforceOperation.usesBulkApi(ctx);
      this.columnMap = buildColumnMap(ctx,(QueryHolder)context.getAttribute("query"));
      this.jobFactory = new JobFactory(this.context,retrieveResults,PlatformUtils.split(request.getSoapOptions(), "\n"));
      this.xmlHelper = new XmlHelper(null,this);  
         
      logger = ctx.getLogger();         
      StateStore statestore = (StateStore)context.getAttribute("statestore");
      SforceConnection connection = ctx.getConnection();            
      pageSize = PlatformUtils.toInt(ctx.get("BulkPageSize"),2000);
      // With the 20-minute fallback, timeout is 1,200,000 ms, and workers below get 1200 seconds.
      int timeout = PlatformUtils.toInt(ctx.get("BulkQueryTimeout"),20) * 60000;
      int nthreads = PlatformUtils.toInt(ctx.get("MaxThreads"),5);
      
      if (!parallel)
         nthreads = 1;
         
      pollInterval = PlatformUtils.toInt(ctx.get("BulkPollingInterval"),500);         
      BulkBatch[] batches = new BulkBatch[nthreads];
      resultWriter = request.getResultWriter();
      endpoint = ParamHelper.forConfig(this.context).builder().toXml(false);

      createJob(parallel);
         
      try
      {
         this.resultQueue = new ResultQueue();
            
         for (int i=0; i<batches.length; i++)
         {
            // Each worker gets its index, the shared result queue, jobFactory and fileStore, up to
            // 5 retries and one concurrent run, and is registered in the state store as
            // jobId-worker-i.
            BulkBatch batch = context.spawn(new WorkerTask(i,this.resultQueue,jobFactory,this.fileStore),SalesforceSoapAction.sessionId(context));
            batch.setMaxRetries(5);
            batch.setTimeout(timeout / 1000);
            batch.setMaxConcurrent(1);
            
            statestore.put(jobId + "-worker-" + i, new WorkerHandle(batch));

            batches[i] = batch;
         }

         // The tracker watches the job's batch URL, with dummyBatchId appended only when
         // jobFactory.isDone() is false; its ordering flag is the negation of isSerialOrdering.
         ParamHelper.JobUrl builder = new ParamHelper.JobUrl(endpoint).withIds(new String[]{jobId,"batch"});
         
         if (!jobFactory.isDone())
             builder.withIds(new String[]{dummyBatchId});
            
         this.batchTracker = new BatchTracker(this.context,jobFactory,builder.toXml(false),!request.isSerialOrdering());
      
         // Only in parallel mode with jobFactory done does execute wait, up to timeout, for the
         // dummy batch to initialize before reading.
         if (parallel && jobFactory.isDone())
         {
            logInfo("Waiting for dummy batch " + dummyBatchId + " to initialize");
            this.batchTracker.waitForBatch(dummyBatchId, timeout, pollInterval, logger);
         }
         
         runWorkers(batches);
      }
      finally
      {
         try
         {
            if (resultQueue != null)
               resultQueue.close();
               
            // null entries are workers never spawned because spawning threw partway through.
            for (BulkBatch batch : batches)
            {
               if (batch != null)
               {
                  try {batch.release();} catch (Exception e){}
               }
            }               
            
            if (this.batchTracker != null)
               this.batchTracker.finish(connection,obj,jobId);
         }
         finally
         {
            try {this.fileStore.close();} catch (Exception e1){}
         }
      }
   }
   
   /**
    * For a SELECT query, maps each selected field name to the column name resolved against the
    * object's column set; in alias mode aggregate function calls map to their alias instead. A
    * null or non-SELECT query gives an empty map, which endRow fills from the CSV headers in alias
    * mode.
    */
   private ColumnMap buildColumnMap(final ServiceContext ctx, final QueryHolder query) throws SfException
   {
      ColumnMap colmap = new ColumnMap();
      
      if (query != null && query.getCommand() instanceof QueryBlock)
      {
         QueryBlock select = (QueryBlock)query.getCommand();
         ColumnSet columns = ConfigParser.loadColumnSet(ctx,select.getObjectName());
         
         for (FieldEntry f : select.getSelectList())
         {
            if (aliasEnabled && f instanceof FunctionCall && ((FunctionCall) f).isAggregate())
            {
               colmap.put(f.getName(), f.getAlias());
               continue;
            }
       
            String colname = BaseSalesforceOperation.resolveColumnName(useFieldAliases,columns,f.getName());
            
            colmap.put(f.getName(),colname);
         }
      }
      
      return colmap;
   }
   
   /**
    * Receives character chunks from the reader. BOM removal may return a new array, in which case
    * the whole array is written from offset 0; private-character replacement works in place before
    * the chunk goes to uploadStream.
    */
   @Override
   public void onText(char[] buf,int off,int len) throws Exception
   {
      if (uploadStream != null)
      {
         if (this.removeBom)
         {
            char[] buf2 = SalesforceSoapAction.originalRemoveBomCharacters(buf,off,len);
            
            if (buf2 != buf)
            {
               buf = buf2;
               off = 0;
               len = buf.length;
            }
         }
         
         if (this.removePrivateChars)
            SalesforceSoapAction.originalReplaceInvalidChars(buf,off,len);
               
         uploadStream.write(buf,off,len);
      }
   }
   
   /**
    * Header cells are collected as names while the writer is open; for data rows the first cell
    * resets the row and, in alias mode, fills QueryJobId and QueryBatchId, then each value goes to
    * its mapped column with empty values stored as null.
    */
   @Override
   public void addCell(String val)
   {
      if (error != null)
         return;
      
      if (expectingHeaderRow)
      {
         if (!resultWriter.isClosed())
            headers.add(val);
      }
      else
      {
         try
         {
            if (columnIndex == 0)
            {
               currentRow.reset();

               if (aliasEnabled)
               {
                  currentRow.set(columnMap.indexOf("QueryJobId"),jobId);
                  currentRow.set(columnMap.indexOf("QueryBatchId"),currentBatchId);
               }
            }

            // With headers [Name, Id] and map order [Id, Name], columnIndexes is [1, 0], so a
            // row's first cell goes to column 1; a header with no mapped column keeps index 0.
            currentRow.set(columnIndexes[columnIndex],(PlatformUtils.isEmpty(val)) ? null : val);
            columnIndex++;
         }
         catch (SfException ex)
         {
            error = ex;
         }
      }
   }

   /**
    * After the header row, builds columnIndexes from the header positions and begins the writer
    * with capacity pageSize times the column count, such as 2000 × 5 = 10000. Afterwards, for any
    * row, a missing or full buffer triggers a poll, a write of the full buffer and a new buffer.
    */
   @Override
   public void endRow() 
   {
      if (error != null)
         return;
      
      if (expectingHeaderRow)
      {
         if (!resultWriter.isClosed())
         {
            // no mapped columns: map each header to itself
            if (aliasEnabled && columnMap.isEmpty())
            {
               for (String name : headers)
                  columnMap.put(PlatformUtils.escapeXml(name), name);
               
               // The two id columns go after the headers so addCell can fill them in alias mode.
               columnMap.put("QueryJobId", "QueryJobId");
               columnMap.put("QueryBatchId", "QueryBatchId");
            }
            
            int size = headers.size();
            columnIndexes = new int[size];
            
            for (int i=0; i<size; i++)
            {
               String name = headers.get(i);
               int index = columnMap.indexOf(name);
               
               if (index > -1)
                  columnIndexes[i] = index;
            }
            
            ArrayList<String> colnames = columnMap.names();
            String[] colarr = colnames.toArray(new String[0]);

            try
            {
               resultWriter.begin(pageSize * colnames.size(), colarr);
            }
            catch (Exception e1)
            {
               error = e1;
               return;
            }
            
            headers = null;
         }
         
         expectingHeaderRow = false;
      }
      
      columnIndex = 0;
       
      // Running this after the header row too creates the first buffer before addCell uses it for
      // the first data cell.
      if (currentRow == null || currentRow.isFull())
      {
         try
         {
            pollBatches();
            
            if (currentRow != null)
            {
               resultWriter.writeRow(currentRow);
               context.flush();
            }
            
            currentRow = resultWriter.newRow();
         }
         catch (SfException ex)
         {
            error = ex;
         }
      }
   }

   /**
    * Begins the writer with the column map names when it is still open; writeQueryRef calls it
    * before any row buffer exists, and a failure is kept in error.
    */
   public void writeHeaders()
   {
      if (!resultWriter.isClosed())
      {
         ArrayList<String> names = columnMap.names();
         String[] arr = names.toArray(new String[0]);

         try
         {
            resultWriter.begin(pageSize * names.size(), arr);
         }
         catch (Exception e1)
         {
            error = e1;
         }
      }
   }
   
   private MessageLogger logger;
   private RequestContext context;
   
   private final BulkRequest request; 
   private ArrayList<String> headers = new ArrayList<String>();
   private final boolean aliasEnabled;
   private final boolean legacyMode;
   private ArrayList<BatchRef> emptyBatches = new ArrayList<BatchRef>();
   private boolean hasResults = false;
   
   private String jobId;
   private String endpoint;
   private ResultQueue resultQueue;
   private XmlHelper xmlHelper;
   private BatchTracker batchTracker;
   /**
    * Result entries held back in deferred mode until pollBatches flushes them to resultQueue.
    */
   private final LinkedList<String> pendingResults = new LinkedList<String>();
   private int resultsEnqueued = 0;
   private boolean deferredResults = false;
   private String dummyBatchId;
   private int pollInterval;
   /**
    * Time of the last status poll, used to throttle pollBatches to one poll per pollInterval.
    */
   private long lastPollTime;
   private JobFactory jobFactory;
   
   private int columnIndex;
   private int pageSize;
   private ColumnMap columnMap;
   private ResultWriter resultWriter;
   private RowBuffer currentRow;
   /**
    * Set for each file so its first parsed row is treated as the header row.
    */
   private boolean expectingHeaderRow;
   /**
    * First failure while processing the current file; while set, addCell and endRow do nothing and
    * runWorkers throws it after the file.
    */
   private Exception error;
   private String currentBatchId;
   private boolean useFieldAliases;
   private boolean removeBom;
   private boolean removePrivateChars;
   /**
    * For each CSV header position, the column index in columnMap where its values go.
    */
   private int[] columnIndexes;
   private CsvUploadStream uploadStream;
   private FileStore fileStore;

   /**
    * Monitor used for the sleeps between polls.
    */
   private final Object lock = new Object();

   /**
    * Template for the job-creation body; {0} is the operation, {1} the escaped object name and {2}
    * the concurrency mode, filled by createJob.
    */
   private static final String jobRequest =
   "<jobInfo xmlns=\"http://www.force.com/2009/06/asyncapi/dataload\">\r\n"+
   "  <operation>{0}</operation>\r\n"+
   "  <object>{1}</object>\r\n"+
   "  <concurrencyMode>{2}</concurrencyMode>\r\n"+
   "  <contentType>CSV</contentType>\r\n"+
   "</jobInfo>";
}
