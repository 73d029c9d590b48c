/*
 * Pages through query results by continuation token. fetchPage fetches once and caches the page in
 * currentPage; hasMore clears that cache while tokens remain, so the next fetchPage takes the head
 * of pendingTokens, sends it as rows@next on a copy of the base parameters and fetches again.
 * Tokens come from the last record of each page, from a state-store token list read once, and from
 * addToken; close sends any tokens still pending to a close operation.
 */
package CyroLor;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

public class PagedResultSet extends BaseResultSet implements PagingCursor
{
   public PagedResultSet(QueryInfo qi, ServiceContext ctx, RequestContext excon, Hashtable hashtable, StatementHandle statement, ResultOptions opts, Object handle_, int offset) throws SfException
   {
      super(qi, ctx, excon, hashtable, statement, opts,handle_, offset);
   }
   
   @Override
   protected List<RecordMap> fetchPage() throws Exception
   {
      if (currentPage != null)
         return currentPage;
         
      String nexttoken = null;
      
      if (pendingTokens.size() > 0)
         nexttoken = pendingTokens.removeFirst();
      
      // The base parameters are copied only when a token is used, so baseParams itself never gets
      // rows@next.
      Hashtable querymap = (!PlatformUtils.isEmpty(nexttoken)) ? copyParams(baseParams) : baseParams;
   
      if (!PlatformUtils.isEmpty(nexttoken))
      {
         querymap.put("rows@next", nexttoken);
         lastToken = nexttoken;
      }
      
      // startTime is set here only on the first fetch and otherwise holds the end of the previous
      // page, so the progress reported below covers the time since then.
      if (startTime == 0)
      {
         startTime = System.currentTimeMillis();
         fetchedCount = 0;
      }

      try (Span fetchspan = Tracer.instance.startSpan(Tracing.PREFIX + ".paging.nextpage"))
      {
         fetchspan.start();
         PageResult result = service.fetch(context,session,querymap);
         recordPage(statement, result);
         currentPage = result.getRecords();
         fetchspan.setTag("page.size",""+currentPage.size());
         fetchedCount += currentPage.size();
      }
      
      if (currentPage.size() > 0)
      {
         // The last record's rows@next is queued unless it equals lastToken; a page that returns
         // the token just used adds nothing.
         String nxtok = currentPage.get(currentPage.size() - 1).get("rows@next");
         
         if (!PlatformUtils.isEmpty(nxtok))
         {
            if (PlatformUtils.isEmpty(lastToken) || 
                !lastToken.equals(nxtok))
               pendingTokens.add(nxtok);
         }      
      }
         
      // Tokens saved in the state store are appended once, after any token taken from the page.
      if (!storeTokensLoaded && context.getAttribute("statestore") != null)
      {
         storeTokensLoaded = true;
         TokenList tokenlist = (TokenList)((StateStore)context.getAttribute("statestore")).get("tokenlist");
         
         if (tokenlist != null)
         {
            String[] tokens = tokenlist.getTokens();
            
            for (int i=0; i<tokens.length; i++)
               pendingTokens.add(tokens[i]);
         }      
      }
      
      // nextToken peeks at the queue head without removing it; the next fetchPage removes it.
      if (pendingTokens.size() > 0)
         nextToken = pendingTokens.get(0);
      else
         nextToken = null;
      
      if (streaming)
         reportProgress(nextToken,currentPage.size());
         
      startTime = System.currentTimeMillis();
      
      return currentPage;
   }

   @Override
   public String getNextToken() throws Exception
   {
      return nextToken;
   }

   /**
    * A complete or failed batch status ends paging whatever tokens remain; otherwise a pending
    * token clears currentPage so fetchPage fetches again.
    */
   @Override
   public boolean hasMore() throws Exception
   {
      if (BatchStatus.isComplete(handle) || 
          BatchStatus.isFailed(handle))
         return false;

      if (pendingTokens.size() > 0)
      {
         currentPage = null;
         return true;
      }
      else
         return false;
   }

   /**
    * Passes any pending tokens as the pagetoken list to sys_resultset_close.rsd, run only when the
    * session finds that operation, with the state store carried to the new context. super.close
    * runs in the finally, and closed is set only when no exception escaped.
    */
   @Override
   public void close() throws Exception
   {
      if (closed)
         return;
         
      try
      {      
         Hashtable params = new Hashtable();
         List tokens = null;
         
         if (pendingTokens.size() > 0)
         {
            String[] apptokens = pendingTokens.toArray(new String[pendingTokens.size()]);
            
            for (int i=0; i<apptokens.length; i++)
            {
               if (tokens == null)
                  tokens = new ArrayList();
               
               tokens.add(apptokens[i]);
            }
         }
         
         if (tokens != null)
            params.put("pagetoken", tokens);
            
         OperationRequest closeRequest = new OperationRequest(null,owner,null,0, "sys_resultset_close.rsd",-1,OperationKind.CALL_OPERATION,params);
         
         @SuppressWarnings("resource")
         SessionHandle ses = service.openSession();
         OperationDef operation = ses.findOperation(closeRequest.getMethodName());
         
         if (operation != null)
         {
            RequestContext closeContext = ses.createContext(closeRequest,null);
            closeContext.setAttribute("statestore",context.getAttribute("statestore"));
            
            ses.execute(closeContext, operation);
         }
      }
      finally
      {
         super.close();
      }
      
      closed = true;
   }

   @Override
   public void addToken(String token)
   {
      // Empty tokens and a repeat of the last token are ignored; an added token becomes lastToken.
      if (PlatformUtils.isEmpty(token))
         return;
         
      if (!PlatformUtils.isEmpty(lastToken) &&
          lastToken.equals(token))
         return;
      
      pendingTokens.add(token);
      lastToken = token;
   }
   
   void reportProgress(String token, int pagelen)
   {
      ConfigParser.updateProgress(statement, token, pagelen, startTime);
   }

   private String nextToken;
   private String lastToken;
   private boolean closed = false;
   private boolean storeTokensLoaded = false;
}
