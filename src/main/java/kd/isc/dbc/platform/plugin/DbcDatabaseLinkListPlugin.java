/*
 * Lists database-link records and routes each one to an edit form chosen by its database type.
 * While the list is being built, it installs a data provider that adds license state and license
 * serial number to each page of rows, for display only. It also submits a background task, under a
 * fixed id, that writes the same license fields into the stored links. Both paths share
 * setLicenseInfo, which reads connection data from the tenant account in LicenseCache.
 */
package kd.isc.dbc.platform.plugin;

import java.util.Arrays;
import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.list.ListDataProvider;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.isc.iscb.formplugin.util.FormOpener;
import kd.isc.iscb.platform.core.license.n.AccountInfo;
import kd.isc.iscb.platform.core.license.n.ConnectionInfo;
import kd.isc.iscb.platform.core.license.n.LicenseCache;
import kd.isc.iscb.platform.core.task.Task;
import kd.isc.iscb.platform.core.task.TaskManager;

/**
 * 数据库连接列表
 */
public class DbcDatabaseLinkListPlugin extends AbstractListPlugin {

    /**
     * database_type values; equals compares them case-sensitively, so "PostgreSQL" and
     * "postgresql" are different types.
     */
    private static final String MYSQL = "mysql";
    private static final String ORACLE = "oracle";
    private static final String SQLSERVER = "sqlserver";
    private static final String POSTGRESQL = "PostgreSQL";
    private static final String DB_PROXY = "db_proxy";
    private static final String DM = "DM";
    private static final String CURRENTDB = "CurrentDB";
    private static final String POSTGRESQL_NEW = "PostgreSQL_New";
    private static final String USERDEFINEDBDRIVER = "UserDefineDbDriver";
    /**
     * Keys of the edit forms, one per database type above, used by billListHyperLinkClick.
     */
    private static final String LINK_MYSQL = "isc_database_link_mysql";
    private static final String LINK_ORACLE = "isc_database_link_oracle";
    private static final String LINK_MSSQL = "isc_database_link_mssql";
    private static final String LINK_PGSQL = "isc_database_link_pgsql";
    private static final String LINK_DBPROXY = "isc_database_link_dbproxy";
    private static final String LINK_DM = "isc_database_link_dm";
    private static final String LINK_CURRENTDB = "isc_database_link_curdb";
    private static final String ISC_DBC_LINK_CHOSE = "isc_dbc_link_chose";
    private static final String LINK_PGSQL_NEW = "isc_database_link_pgnew";
    private static final String LINK_UDFDB = "isc_database_link_udf";
    /**
     * Field names that setLicenseInfo writes on each link object.
     */
    private static final String LICENSE_SN = "license_sn";
    private static final String LICENSE_INFO = "license_info";

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operationKey = args.getOperateKey();
        // A new link starts in a chooser form rather than an edit form, because the edit form
        // depends on a type not yet picked.
        if ("add_new".equals(operationKey)) {
            FormOpener.showForm(this, ISC_DBC_LINK_CHOSE, null);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        // Cancelling the default hyperlink action stops the generic form from opening; the form is
        // chosen from the record's type below.
        args.setCancel(true);
        BillList billList = (BillList) args.getHyperLinkClickEvent().getSource();
        Object selectedId = billList.getCurrentSelectedRowInfo().getPrimaryKeyValue();

        // The record is loaded only to read database_type; a type matching none of the nine
        // constants opens nothing, though the click stays cancelled.
        DynamicObject dbLink = BusinessDataServiceHelper.loadSingle(selectedId, "dbc_database_link");
        if (MYSQL.equals(dbLink.get("database_type"))) {
            FormOpener.showEdit(this, LINK_MYSQL, selectedId);
        } else if (POSTGRESQL.equals(dbLink.get("database_type"))) {
            FormOpener.showEdit(this, LINK_PGSQL, selectedId);
        } else if (SQLSERVER.equals(dbLink.get("database_type"))) {
            FormOpener.showEdit(this, LINK_MSSQL, selectedId);
        } else if (ORACLE.equals(dbLink.get("database_type"))) {
            FormOpener.showEdit(this, LINK_ORACLE, selectedId);
        } else if (DB_PROXY.equals(dbLink.get("database_type"))) {
            FormOpener.showEdit(this, LINK_DBPROXY, selectedId);
        } else if (DM.equals(dbLink.get("database_type"))) {
            FormOpener.showEdit(this, LINK_DM, selectedId);
        } else if (CURRENTDB.equals(dbLink.get("database_type"))) {
            FormOpener.showEdit(this, LINK_CURRENTDB, selectedId);
        } else if (POSTGRESQL_NEW.equals(dbLink.get("database_type"))) {
            FormOpener.showEdit(this, LINK_PGSQL_NEW, selectedId);
        } else if (USERDEFINEDBDRIVER.equals(dbLink.get("database_type"))) {
            FormOpener.showEdit(this, LINK_UDFDB, selectedId);
        }
    }

    /**
     * 注册列表数据提供插件
     */
    @Override
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // A new provider is installed each time the list creates its data provider.
        args.setListDataProvider(new MyListDataProvider());
        String taskId = "DbcRefreshConnectionLicenseInfo";
        // The fixed id means a refresh is skipped while TaskManager already knows a task with that
        // id, so repeated list openings do not stack refreshes.
        if (!TaskManager.exists(taskId)) {
            this.asyncRefreshLicenseInfo(taskId);
        }
    }

    private void asyncRefreshLicenseInfo(String taskId) {
        TaskManager.submit(new Task() {
            @Override
            public String getId() {
                return taskId;
            }

            @Override
            public void run() {
                // The OR chain covers the same nine types that the hyperlink dispatch handles, so
                // links of other types are neither updated nor saved.
                QFilter q1 = new QFilter("database_type", "=", MYSQL);
                q1.or("database_type", "=", ORACLE);
                q1.or("database_type", "=", POSTGRESQL);
                q1.or("database_type", "=", SQLSERVER);
                q1.or("database_type", "=", DB_PROXY);
                q1.or("database_type", "=", DM);
                q1.or("database_type", "=", CURRENTDB);
                q1.or("database_type", "=", POSTGRESQL_NEW);
                q1.or("database_type", "=", USERDEFINEDBDRIVER);
                DynamicObject[] links = BusinessDataServiceHelper.load("isc_database_link", "database_type, license_info,license_sn", new QFilter[] { q1 });
                setLicenseInfo(Arrays.asList(links));
                // Links with no matching connection are saved with their license fields as loaded.
                SaveServiceHelper.save(links);
            }
        });
    }

    private void setLicenseInfo(Collection<DynamicObject> links) {
        // An empty collection returns before any LicenseCache call, so an empty page costs no
        // tenant lookup.
        if (links.isEmpty()) {
            return;
        }
        AccountInfo account = LicenseCache.getTenant().getCurrentAccount();
        // A null cached account triggers one refresh through refreshTenant2 before the loop.
        if (account == null) {
            account = LicenseCache.refreshTenant2().getCurrentAccount();
        }

        for (DynamicObject link : links) {
            long id = link.getLong("id");
            // A link missing from the current account triggers a refresh and one retry, and later
            // links use the refreshed account; for example, three unknown links on one page cause
            // three refreshes.
            ConnectionInfo cn = account.getSystemConnection(id);
            if (cn == null) {
                account = LicenseCache.refreshTenant2().getCurrentAccount();
                cn = account.getSystemConnection(id);
            }
            // If the retry also finds nothing, the link keeps its existing license values.
            if (cn != null) {
                link.set(LICENSE_INFO, cn.getStateString());
                link.set(LICENSE_SN, cn.getLicenseSN());
            }
        }
    }

    class MyListDataProvider extends ListDataProvider {

        @Override
        public DynamicObjectCollection getData(int start, int limit) {
            DynamicObjectCollection rows = super.getData(start, limit);
            // Only the first row's entity type is checked for a license_info property, so a query
            // that does not select it is returned untouched; values set here are not saved.
            if ((!rows.isEmpty()) && (rows.get(0).getDataEntityType().getProperties().containsKey(LICENSE_INFO))) {
                setLicenseInfo(rows);
            }
            return rows;
        }
    }
}
