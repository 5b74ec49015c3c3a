/*
 * Keeps elements of type E in a concurrent map keyed by integer id and persists the whole map to
 * one XML file through UdrChannelFactory. The constructor loads the file with importOp. put and
 * remove each run their change on a new thread while the caller blocks on a
 * BlockingProgressListener until the worker releases it, and the worker's result or exception is
 * carried back through its fields. With autoCommit on, every put and every remove that found an
 * element rewrites the file with exportOp. maxId holds the next id to hand out and is saved
 * together with the items.
 */
package pl.com.galnolix.udr;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.xml.sax.SAXException;

import pl.com.galnolix.progress.BlockingProgressListener;
import pl.com.galnolix.progress.EBlockingOperationAborted;
import pl.com.galnolix.progress.TSimpleBlockingListener;
import pl.com.galnolix.udrchannel.IUdrIdentifierConverter;
import pl.com.galnolix.udrchannel.UdrChannelException;
import pl.com.galnolix.udrchannel.UdrChannelFactory;

public abstract class AUdrXmlStore<E extends TUdrXmlElement> {

    private volatile File datasource = null;
    private boolean autoCommit = true;
    private ConcurrentHashMap<Integer, E> map = new ConcurrentHashMap<Integer, E>();
    /**
     * Next id to assign; 0 means no id has been assigned yet, and the first new element then gets
     * id 1.
     */
    private int maxId = 0;
    private ExecutorService singleThreadExecutor = Executors.newSingleThreadExecutor();
    private IUdrIdentifierConverter converter = null;

    public AUdrXmlStore(File datasource, IUdrIdentifierConverter converter) throws EUdrXmlStoreException {
        this.converter = converter;
        this.datasource = datasource;
        importOp();
    }

    public abstract E createObject(UdrStruct udr) throws UdrException;

    public void dispose(){
        singleThreadExecutor.shutdown();
    }

    public void setAutoCommit(boolean autoCommit){
         this.autoCommit = autoCommit;
    }

    /**
     * Returns a new list, so sorting it or changing it leaves the store untouched; with a null
     * comparator the elements are ordered by ascending id.
     */
    public List<E> getSortList(Comparator<E> comparator) {
        ArrayList<E> arr = new ArrayList<E>();
        if ( comparator == null ){
            comparator = new Comparator<E>(){
                @Override
                public int compare(E t, E t1) {
                    return t.getId() < t1.getId() ? -1 : 1;
                }
            };
        }

        Iterator<E> it = values().iterator();
        while(it.hasNext()){
            arr.add(it.next());
        }
        Collections.sort(arr, comparator);
        return arr;
    }

    public Collection<E> values() {
        return map.values();
    }

    public int size() {
        return map.size();
    }

    /**
     * synchronized lets only one put or remove run at a time; the caller waits in li.block() until
     * the worker's finally releases the listener, then rethrows the worker's exception or returns
     * the removed element, which is null if the id was absent.
     */
    public synchronized E remove(int id) throws EUdrXmlStoreException{
        try {
            BlockingProgressListener li = createBlockingProgressListener();
            RunRemove runRemove = new RunRemove(id, li);
            (new Thread(runRemove)).start();
            li.block();
            if ( runRemove.exception != null ){
               throw runRemove.exception;
            } else {
                return runRemove.value;
            }
        }catch(EBlockingOperationAborted e){
            // An aborted wait is reported as EUdrXmlStoreException with the abort as its cause.
            throw new EUdrXmlStoreException(e.getMessage(), e);
        }
    }

    public synchronized E put(E value) throws EUdrXmlStoreException {

        try {
            BlockingProgressListener li = createBlockingProgressListener();
            RunPut runPut = new RunPut(value, li);
            (new Thread(runPut)).start();
            li.block();
            if ( runPut.exception != null ){
               throw runPut.exception;
            } else {
                return runPut.value;
            }
        }catch(EBlockingOperationAborted e){
            throw new EUdrXmlStoreException(e.getMessage(), e);
        }
    }

    private class RunRemove implements Runnable{
        private EUdrXmlStoreException exception;
        private E value;
        private int key;
        private BlockingProgressListener bpl;

        RunRemove(int key, BlockingProgressListener bpl){
            this.key = key;
            this.bpl = bpl;
        }

        @Override
        public void run() {
            try {
                value = map.remove(key);
                if (value != null && autoCommit) {
                    exportOp();
                }
            } catch (EUdrXmlStoreException ex) {
                this.exception = ex;
            } finally {
                bpl.release();
            }
        }
    }

    private class RunPut implements Runnable{
        private E value;
        private EUdrXmlStoreException exception;
        private BlockingProgressListener bpl;

        RunPut(E value, BlockingProgressListener bpl){
            this.value = value;
            this.bpl = bpl;
        }

        @Override
        public void run() {
            try {
                E nextValue = null;
                try {
                    // An element keeps its id only if that id is nonzero and already in the map;
                    // otherwise it gets a fresh id. For example, with maxId 0 the first new
                    // element gets id 1 and maxId becomes 2; an element carrying id 7 that is not
                    // in the map, with maxId 3, is stored as id 3 and maxId becomes 4.
                    if (value.getId() != 0 && map.containsKey(value.getId())) {
                        map.put(value.getId(), value);
                    } else {
                        if (maxId == 0) {
                            maxId++;
                        }
                        int newId = maxId;
                        maxId++;
                        value.setId(newId);
                        nextValue = map.put(newId, value);
                    }
                    // The map is changed before the export, so an export failure is reported to
                    // the caller while the change remains in memory.
                    if (autoCommit) {
                        exportOp();
                    }
                    // zwracana jest poprzednia wartosc pod kluczem (lub null)
                    value = nextValue;
                } catch (EUdrXmlStoreException ex) {
                    exception = ex;
                }
            } finally {
                bpl.release();
            }
        }

    }

    public boolean isEmpty() {
        return map.isEmpty();
    }

    public E get(int id) {
        return map.get(id);
    }

    public boolean containsValue(int id) {
        return map.containsKey(id);
    }

    public boolean containsKey(int id) {
        return map.containsKey(id);
    }

    /**
     * Clears only the map; the file keeps its contents until the next exportOp.
     */
    public void clear() {
        map.clear();
    }

    /**
     * Rewrites the whole file: FileOutputStream truncates it, then a struct with the integer maxid
     * and an items table holding each element's asUdr() is exported. Any UDR, channel, SAX or I/O
     * failure is rethrown as EUdrXmlStoreException.
     */
    public void exportOp() throws EUdrXmlStoreException {
        try {
            TBasicUdrStruct resNumberStr = new TBasicUdrStruct();
            TBaseUdrTable list = new TBaseUdrTable(UdrStruct.FieldType.STRUCT);
            for (E ph: map.values()) {
                list.addElement(ph.asUdr());
            }
            resNumberStr.addIntegerValue("maxid", maxId);
            resNumberStr.addTableValue("items", list);
            OutputStream os = getOutputStream();
            UdrChannelFactory.exportUdr(resNumberStr, converter, os);
            os.close();
        } catch (UdrException ex) {
            throw new EUdrXmlStoreException(ex.getMessage(), ex);
        } catch (UdrChannelException ex) {
            throw new EUdrXmlStoreException(ex.getMessage(), ex);
        } catch (SAXException ex) {
            throw new EUdrXmlStoreException(ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new EUdrXmlStoreException(ex.getMessage(), ex);
        }
    }

    /**
     * A file with no bytes available leaves the map and maxId as they are, while a missing file
     * raises FileNotFoundException, wrapped here, so the constructor fails. The new map is built
     * in full before it replaces the old one, so a failing createObject leaves the earlier
     * contents in place.
     */
    public void importOp() throws EUdrXmlStoreException {
        try {
            InputStream is = getInputStream();
            int available = is.available();
            if (available > 0) {
                UdrStruct xml = UdrChannelFactory.importUdr(converter, is);
                int newMaxId = xml.getFieldIntegerValue("maxid");
                UdrTable phTable = xml.getFieldTableValue("items");

                ConcurrentHashMap<Integer, E> newMap = new ConcurrentHashMap<Integer, E>();
                for (int i = 0; i < phTable.getCount(); i++) {
                    E ph = createObject((UdrStruct) phTable.getValue(i));
                    // Elements are keyed by the id stored in each record, so when two records
                    // share an id only the later one remains.
                    newMap.put(ph.getId(), ph);
                }

                map = newMap;
                maxId = newMaxId;
            }
            is.close();
        } catch (FileNotFoundException ex) {
            throw new EUdrXmlStoreException (ex.getMessage(), ex);
        } catch (IOException ex) {
            throw new EUdrXmlStoreException (ex.getMessage(), ex);
        } catch (UdrException ex) {
            throw new EUdrXmlStoreException ( ex.getMessage(), ex);
        } catch (UdrChannelException ex) {
            throw new EUdrXmlStoreException ( ex.getMessage(), ex);
        }
    }

    private InputStream getInputStream() throws FileNotFoundException {
        return new FileInputStream(datasource);
    }

    private OutputStream getOutputStream() throws FileNotFoundException {
        return new FileOutputStream(datasource);
    }

    /**
     * Each put or remove gets its own TSimpleBlockingListener, so a release from one operation
     * cannot unblock another.
     */
    private static BlockingProgressListener createBlockingProgressListener(){
        return new TSimpleBlockingListener();
    }

}
