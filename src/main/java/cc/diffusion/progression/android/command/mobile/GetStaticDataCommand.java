/*
 * Loads every record of one type through the parent search command and replaces the locally stored
 * records of that type with the result. The constructor passes the type and query up, with null as
 * the third argument, and keeps the dao and type; processResponse then clears that type and saves
 * the received list in FULL sync mode.
 */
package cc.diffusion.progression.android.command.mobile;

import cc.diffusion.progression.android.dao.ProgressionDao;
import cc.diffusion.progression.android.service.SyncMode;
import cc.diffusion.progression.ws.mobile.base.Record;
import cc.diffusion.progression.ws.mobile.base.RecordType;

import java.util.List;

import org.apache.log4j.Logger;

public class GetStaticDataCommand extends SearchRecordsCommand {

    private static final long serialVersionUID = -7749834645530206327L;
    private static final Logger log = Logger.getLogger(GetStaticDataCommand.class);

    private ProgressionDao dao;

    private RecordType recordType;

    public GetStaticDataCommand(ProgressionDao dao, RecordType recordType, String query) {
        super(recordType, query, null);
        if (log.isDebugEnabled()) {
            log.debug(recordType);
        }
        this.dao = dao;
        this.recordType = recordType;
    }

    @Override
    public void processResponse(List<Record> records) {
        if (log.isDebugEnabled()) {
            log.debug("Read " + (records != null ? records.size() : 0) + " " + recordType);
            log.debug(records);
        }
        // Removing first makes the local set exactly match the response, so an empty response
        // leaves no records of this type.
        dao.removeAll(recordType);
        dao.saveRecords(recordType, SyncMode.FULL, records);
    }

}
