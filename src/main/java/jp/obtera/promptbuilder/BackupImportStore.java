/*
 * Holds one imported backup as strictly decoded UTF-8 text, guarded by a generation counter so
 * that stale reads are dropped. A caller bumps the generation with reading, then streams bytes
 * through accept with that value. Only if the generation is still current does the text become
 * ready under a fresh random token, and the bytes are also saved to the cache file so that restore
 * can reload them later. Clients page the text through chunk with the token and release it with
 * clear; picking, cancel and fail reset the state and delete the cache.
 */
package jp.obtera.promptbuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public final class BackupImportStore {
  /**
   * 5 × 1024 × 1024 = 5,242,880 bytes of raw input, checked before decoding.
   */
  public static final int MAX_BYTES = 5 * 1024 * 1024;
  public static final int CHUNK_CHARS = 16 * 1024;

  public static final class State {
    public final String status;
    public final String token;
    public final String message;
    public final int length;
    State(String status,String token,String text,String message){this.status=status;this.token=token;this.message=message;length=text==null?0:text.length();}
  }
  private final File cache;
  private String status = "idle", token = "", text = null, message = "";
  /**
   * Every reset increments this, and an accept in flight aborts once its expected value no longer
   * matches.
   */
  private long generation;
  public BackupImportStore(File cache){this.cache=cache;}
  public synchronized State state(){return new State(status,token,text,message);}    
  public synchronized void picking(){
    generation++;status="picking";text=null;token="";message="";cache.delete();}
  public synchronized long reading(){
    long current=++generation;status="reading";text=null;token="";message="";return current;}
  public synchronized void cancel(){
    generation++;status="cancelled";text=null;token="";message="ファイルの選択をキャンセルしました。";cache.delete();}
  public synchronized void fail(long expected,String value){
    // A failure from an older read is ignored so it cannot overwrite a newer one.
    if(expected!=generation)return;status="error";message=value;text=null;token="";cache.delete();
  }
  public synchronized long generation(){return generation;}                       
  public boolean hasCache(){return cache.isFile();}
  /**
   * Reloads the cache without rewriting it, so persist is false.
   */
  public void restore(long expected) throws IOException {
    try(InputStream in=new FileInputStream(cache)){accept(in,expected,false);}
  }

  public void accept(InputStream in,long expected) throws IOException{accept(in,expected,true);}
  private void accept(InputStream in,long expected,boolean persist) throws IOException {
    if(in==null)throw new IOException("ファイルを開けませんでした。");
    ByteArrayOutputStream out=new ByteArrayOutputStream();
    byte[] buf=new byte[8192];int n;
    while(true){
      // Checked before each read so that a cancel stops a slow stream early.
      if(generation()!=expected)throw new InterruptedIOException("読み込みを中止しました。");
      n=in.read(buf);
      if(n<0)break;
      if(n==0)continue;
      // Written as size > MAX − n so the sum cannot overflow; for example, size 5,240,000 plus n
      // 8192 is rejected.
      if(out.size()>MAX_BYTES-n)throw new IOException("5MB以内のJSONファイルを選んでください。");out.write(buf,0,n);
    }
    if(out.size()==0)throw new IOException("空のファイルです。バックアップJSONを選んでください。");
    byte[] bytes=out.toByteArray();String decoded;
    // REPORT makes bad bytes throw instead of being replaced silently.
    try{decoded=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();}catch(CharacterCodingException e){throw new IOException("UTF-8のJSONファイルを選んでください。",e);}      
    synchronized(this){
      // Checked again under the lock because the generation may have changed during decoding.
      if(generation!=expected)throw new InterruptedIOException("読み込みを中止しました。");
      if(persist){
        File tmp=new File(cache.getParentFile(),cache.getName()+".tmp");    
        // Written to a temp file, synced, then renamed, so the cache is never left half-written;
        // the finally deletes the leftover temp file if the rename fails.
        try{try(FileOutputStream file=new FileOutputStream(tmp)){file.write(bytes);file.getFD().sync();}if(!tmp.renameTo(cache))throw new IOException("確認待ちのバックアップを保存できませんでした。");}finally{tmp.delete();}
      }
      text=decoded;token=UUID.randomUUID().toString();status="ready";message="";
    }
  }
  public synchronized String chunk(String requested,int offset){
    if(!"ready".equals(status)||!token.equals(requested)||text==null||offset<0||offset>=text.length())return null;
    int end=Math.min(text.length(),offset+CHUNK_CHARS);
    // do not split a surrogate pair across chunks
    if(end<text.length()&&Character.isHighSurrogate(text.charAt(end-1)))--end;
    return text.substring(offset,end);
  }
  public synchronized boolean clear(String requested){
    if(!token.equals(requested))return false;generation++;text=null;token="";status="idle";message="";
    // True when no cache file remains.
    return !cache.exists()||cache.delete();
  }
}
