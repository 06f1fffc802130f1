/*
 * Progress dialog for backflush runs, opened over a production or outsourcing backflush platform.
 * afterBindData collects the platform's selected billentry rows and resets the progress keys in
 * the platform's page cache. It then picks the outsourcing or production task by the platform's
 * entity name, submits it to a thread pool with the request context and starts the progress bar.
 * The task reports through that shared page cache, which onProgress polls until it sees
 * completion, a log or an error, and then closes the dialog.
 */
package kd.scmc.im.formplugin.mdc.mftouttpl;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.db.DBRoute;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.ProgressBar;
import kd.bos.form.control.events.ProgressEvent;
import kd.bos.form.control.events.ProgresssListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.ORM;
import kd.bos.orm.sequence.SequenceReader;
import kd.bos.threads.ThreadPools;
import kd.scmc.im.opplugin.mdc.backflush.MyTaskBackFlush;
import kd.scmc.im.opplugin.mdc.backflush.OMTaskBackFlush;

/**
 * 倒冲进度（im_mdc_backflushpro）：生产/委外倒冲平台“生成倒冲”“取消倒冲”时打开。取平台选中的行，建倒冲日志，
 * 在线程池中执行倒冲任务，并按平台页面缓存中的进度显示进度，任务结束后关闭（平台随即打开倒冲日志）。
 */
public class BackFlushProgressPlugin extends AbstractFormPlugin implements ProgresssListener {

	private static final String PROGRESSBAR = "progressbarap";

	private static final String KEY_ENTRY = "billentry";

	/** 每批下推、反审核的单据数 */
	private static final String BATCH_QTY = "100";

	/** 生成倒冲时不按即时库存截取数量 */
	private static final String CHECK_INV_QTY = "false";

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		ProgressBar progressBar = this.getControl(PROGRESSBAR);
		progressBar.addProgressListener(this);
	}

	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);
		IFormView parent = this.getView().getParentView();
		String opKey = this.getView().getFormShowParameter().getCustomParam("opKey");
		// 平台的“生成倒冲”即倒冲任务的 backflush
		String operateKey = "generate".equals(opKey) ? "backflush" : opKey;
		EntryGrid grid = parent.getControl(KEY_ENTRY);
		List<DynamicObject> selectDym = new ArrayList<>(16);
		// Rows are read from the parent form, so the dialog must be opened as a child of the
		// platform; with no selection the task gets an empty list.
		for (int row : grid.getSelectRows()) {
			selectDym.add(parent.getModel().getEntryRowEntity(KEY_ENTRY, row));
		}
		String pageId = parent.getPageId();
		IPageCache pageCache = parent.getPageCache();
		pageCache.put("backflushnum", String.valueOf(selectDym.size()));
		pageCache.put("backflushfinishnum", "0");
		pageCache.put("batchbfqty", BATCH_QTY);
		pageCache.put("pagecachebfinvqty", CHECK_INV_QTY);
		pageCache.put("opProgressPro", "0");
		pageCache.put("opProgressStop", "0");
		// Removing the log and error left by an earlier run matters: either one would make the
		// first onProgress close the dialog at once.
		pageCache.remove("backflushlog");
		pageCache.remove("bfexception");

		Runnable task;
		if ("im_mdc_ombackflushform".equals(parent.getModel().getDataEntityType().getName())) {
			// Only the production task gets a pre-keyed log and a counter starting at zero.
			task = new OMTaskBackFlush(RequestContext.get(), pageId, selectDym, operateKey);
		} else {
			task = new MyTaskBackFlush(RequestContext.get(), pageId, selectDym, operateKey, newBackFlushLog(),
					new AtomicInteger(0));
		}
		// The task runs off the request thread; the bar is started after submission, so polling
		// begins once the work is queued.
		ThreadPools.executeOnceIncludeRequestContext("im_mdc_backflushpro", task);
		ProgressBar progressBar = this.getControl(PROGRESSBAR);
		progressBar.start();
	}

	/** 倒冲日志，先定主键，任务按主键把日志交给平台。 */
	private DynamicObject newBackFlushLog() {
		DynamicObject backFlushLog = ORM.create().newDynamicObject("im_mdc_backflushlog");
		IDataEntityType type = backFlushLog.getDataEntityType();
		new SequenceReader(new DBRoute(type.getDBRouteKey())).autoSetPrimaryKey(new DynamicObject[] {backFlushLog}, type);
		return backFlushLog;
	}

	@Override
	public void onProgress(ProgressEvent evt) {
		IPageCache pageCache = this.getView().getParentView().getPageCache();
		String progress = pageCache.get("opProgressPro");
		// A missing value counts as 0. Example: a cached 120 shows 100 and, being at least 100,
		// also ends the run.
		int percent = progress == null ? 0 : Integer.parseInt(progress);
		evt.setProgress(Math.min(percent, 100));
		String exception = pageCache.get("bfexception");
		if (exception != null) {
			this.getView().showErrorNotification(exception);
		}
		// 任务结束：进度到 100、已写倒冲日志或出错
		if (percent >= 100 || pageCache.get("backflushlog") != null || exception != null) {
			ProgressBar progressBar = this.getControl(PROGRESSBAR);
			progressBar.stop();
			this.getView().close();
		}
	}
}
