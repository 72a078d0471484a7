/*
 * Validates prepayment application bills and, when they are saved, keeps the linked sales and
 * deduction invoices in step with each bill's entries. A validator rejects bills whose tax
 * organisation, period, amounts, deduction invoices or existing VAT return block the save. Before
 * the transaction, every bill already stored is loaded and kept by id. After the transaction, each
 * bill's stored entries are compared with its new ones: sales invoices get a status update, and
 * deduction invoices have their deduction totals rolled back or applied under a lock per prepay
 * project. Instance fields carry the current bill's stored entries and project id into the helper
 * methods, so endOperationTransaction must set them before it calls those helpers.
 */
package kd.taxc.tcvat.opplugin.prepay;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dlock.DLock;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.taxc.bdtaxr.common.helper.tctb.taxcmain.TaxcMainDataServiceHelper;
import kd.taxc.bdtaxr.common.taxdeclare.constant.TaxTypeEnum;
import kd.taxc.bdtaxr.common.tctb.common.util.OrgUtils;
import kd.taxc.bdtaxr.common.threadpools.PartitionUpdateTask;
import kd.taxc.bdtaxr.common.threadpools.ThreadPoolsService;
import kd.taxc.bdtaxr.common.util.date.DateUtils;
import kd.taxc.tcvat.business.service.prepay.application.PrepayApplicationService;

/**
 * Each phase handles only entities whose type has all seven properties taxorg, startdate, enddate,
 * salesamount, salesentry, deductionamount and deductentry; other entities pass through untouched.
 */
public class PrepayApplicationSaveOp extends AbstractOperationServicePlugIn {
   private static Log logger = LogFactory.getLog(PrepayApplicationSaveOp.class);
   /**
    * Sales entries of the stored copy of the bill now being handled in endOperationTransaction;
    * empty when the bill had no stored copy.
    */
   private DynamicObjectCollection SALESENTRY = new DynamicObjectCollection();
   /**
    * Deduction entries of the stored copy of the current bill; balanceHandler compares the new
    * entries against these to find deductions to roll back.
    */
   private DynamicObjectCollection DEDUCTENTRY = new DynamicObjectCollection();
   /**
    * Project id of the current bill, or 0 when it has none; it names the distributed lock, so
    * saves that touch the same project wait for each other, and all bills without a project share
    * one lock.
    */
   private Long prepayproject = 0L;
   /**
    * Snapshots of stored bills keyed by id, filled before the transaction and read after it; a
    * bill saved for the first time has no key here.
    */
   private Map<String, DynamicObject> oldBills = new HashMap<>();

   public void onAddValidators(AddValidatorsEventArgs e) {
      e.addValidator(new AbstractValidator() {
         public void validate() {
            for (ExtendedDataEntity dataEntity : this.dataEntities) {
               DynamicObjectType dot = dataEntity.getDataEntity().getDynamicObjectType();
               // Entities of another shape are skipped, so none of the checks below run on them.
               if (!dot.getProperties().containsKey("taxorg") || !dot.getProperties().containsKey("startdate") || !dot.getProperties().containsKey("enddate") || !dot.getProperties().containsKey("salesamount") || !dot.getProperties().containsKey("salesentry") || !dot.getProperties().containsKey("deductionamount") || !dot.getProperties().containsKey("deductentry")) {
                  continue;
               }

               DynamicObject taxorg = dataEntity.getDataEntity().getDynamicObject("taxorg");
               if (taxorg != null) {
                  // The tax organisation must be a valid tax subject; when it is not, a fatal
                  // error is added but the remaining checks still run.
                  Boolean isTaxcMainByOrgId = (Boolean)TaxcMainDataServiceHelper.isTaxcMainByOrgId(taxorg.getLong("id")).getData();
                  if (!isTaxcMainByOrgId) {
                     this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("当前税务组织的纳税主体信息“未审核”，或使用状态为“不可用”，无法执行当前操作。", "PrepayApplicationSaveOp_5", "taxc-tcvat", new Object[0]));
                  }
               }

               Date startDate = dataEntity.getDataEntity().getDate("startdate");
               Date endDate = dataEntity.getDataEntity().getDate("enddate");
               // The period must span whole months; with either date missing this check is
               // skipped.
               if (startDate != null && endDate != null && !DateUtils.validDateRange("month", startDate, endDate)) {
                  this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“所属税期起/止”需为整月。", "PrepayApplicationSaveOp_6", "taxc-tcvat", new Object[0]));
               }

               BigDecimal salesamount = dataEntity.getDataEntity().getBigDecimal("salesamount");
               DynamicObjectCollection salesentry = dataEntity.getDataEntity().getDynamicObjectCollection("salesentry");
               BigDecimal stotalamount;
               String salesVaildMessage;
               // The declared sales amount is compared with the entries' total only when there are
               // sales entries.
               if (salesentry.size() > 0) {
                  stotalamount = PrepayApplicationService.getTotalAmount(salesentry, "stotalamount");
                  salesVaildMessage = PrepayApplicationService.validMessage("sales", salesamount, stotalamount);
                  if (salesVaildMessage != null) {
                     this.addFatalErrorMessage(dataEntity, salesVaildMessage);
                  }

                  // Every sales entry is marked "30" during validation, even when a fatal error is
                  // also added to this bill.
                  salesentry.parallelStream().forEach((s) -> {
                     s.set("sadvancepaymentstatus", "30");
                  });
               }

               // A zero sales amount is rejected whether or not sales entries exist.
               if (salesamount.compareTo(BigDecimal.ZERO) == 0) {
                  this.addFatalErrorMessage(dataEntity, ResManager.loadKDString("“本次应税销售额”不能为0。", "PrepayApplicationSaveOp_0", "taxc-tcvat", new Object[0]));
               }

               BigDecimal deductionamount = dataEntity.getDataEntity().getBigDecimal("deductionamount");
               // At most one deduction-related message is reported per bill; it starts as the
               // result for taxbase, and each later check that fails replaces the message held so
               // far.
               String deductVaildMessage = PrepayApplicationService.validMessage("deduct", dataEntity.getDataEntity().getBigDecimal("taxbase"), BigDecimal.ZERO);
               if (deductionamount.compareTo(BigDecimal.ZERO) < 0) {
                  deductVaildMessage = ResManager.loadKDString("“本次分包扣除额”需大于0。", "PrepayApplicationSaveOp_7", "taxc-tcvat", new Object[0]);
               }

               DynamicObjectCollection deductentry = dataEntity.getDataEntity().getDynamicObjectCollection("deductentry");
               // The loop stops at the first offending entry, so only that row is named in the
               // message.
               for (DynamicObject object : deductentry) {
                  // For example, davaildeduct 500 with dcurrentdeduct 600 leaves -100, which
                  // rejects the row.
                  if (object.getBigDecimal("davaildeduct").subtract(object.getBigDecimal("dcurrentdeduct")).compareTo(BigDecimal.ZERO) < 0) {
                     deductVaildMessage = String.format(ResManager.loadKDString("分包扣除明细第%s行“剩余扣除额”不能为负数，请重新修改。", "PrepayApplicationSaveOp_1", "taxc-tcvat", new Object[0]), object.getString("seq"));
                     break;
                  }

                  long dinvoiceid = object.getLong("dinvoiceid");
                  // Each entry's invoice id is looked up in all three invoice tables;
                  // invoice_status "2" in any one of them blocks the save and reports the entry's
                  // invoice number and code.
                  if (QueryServiceHelper.exists("rim_inv_special", new QFilter[]{(new QFilter("id", "in", dinvoiceid)).and(new QFilter("invoice_status", "=", "2"))}) || QueryServiceHelper.exists("rim_inv_ordinary", new QFilter[]{(new QFilter("id", "in", dinvoiceid)).and(new QFilter("invoice_status", "=", "2"))}) || QueryServiceHelper.exists("rim_inv_electric", new QFilter[]{(new QFilter("id", "in", dinvoiceid)).and(new QFilter("invoice_status", "=", "2"))})) {
                     deductVaildMessage = String.format(ResManager.loadKDString("分包扣除发票状态发票号码%1$s、发票代码%2$s变更为“作废”，不再支持分包，请删除后保存或提交。", "PrepayApplicationSaveOp_4", "taxc-tcvat", new Object[0]), object.getString("dinvoiceno"), object.getString("dinvoicecode"));
                     break;
                  }
               }

               String orgId = dataEntity.getDataEntity().getString("taxorg.id");
               Date startdate = dataEntity.getDataEntity().getDate("startdate");
               Date enddate = dataEntity.getDataEntity().getDate("enddate");
               // A VAT return record for this organisation whose period starts on the first day of
               // the start month and ends no later than the last day of the end month, whose type
               // is a TCVAT template and whose billstatus is not "A", blocks the save. The message
               // shows the period dates in the current user's date format.
               if (startdate != null && enddate != null) {
                  List<String> typeList = Arrays.stream(TaxTypeEnum.TCVAT.getTemplates()).collect(Collectors.toList());
                  QFilter orgidFilter = new QFilter("org", "=", Long.parseLong(orgId));
                  QFilter stypeFilter = new QFilter("type", "in", typeList);
                  QFilter startDataFilter = new QFilter("skssqq", "=", DateUtils.getDayFirst(startdate));
                  QFilter endDataFilter = new QFilter("skssqz", "<=", DateUtils.getDayLast(enddate));
                  QFilter billstatusFilter = new QFilter("billstatus", "!=", "A");
                  boolean exists = QueryServiceHelper.exists("tcvat_nsrxx", new QFilter[]{orgidFilter, stypeFilter, startDataFilter, endDataFilter, billstatusFilter});
                  if (exists) {
                     String dataFormat = InteServiceHelper.getDateFormat(RequestContext.get().getCurrUserId());
                     String skssqq = DateUtils.format(startdate, dataFormat);
                     String skssqz = DateUtils.format(enddate, dataFormat);
                     deductVaildMessage = String.format(ResManager.loadKDString("税务组织%1$s在%2$s期间的增值税申报表已处于提交审核及其之后的节点，不支持保存预缴申请单。", "PrepayApplicationSaveOp_2", "taxc-tcvat", new Object[0]), OrgUtils.getOrgNameById(orgId), skssqq + "~" + skssqz);
                  }
               }

               if (deductVaildMessage != null) {
                  this.addFatalErrorMessage(dataEntity, deductVaildMessage);
               }
            }
         }
      });
   }

   /**
    * Runs before the save is written, so each snapshot holds the bill as it was stored before this
    * operation; the prepayproject value set here is set again per bill in endOperationTransaction.
    */
   public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
      // Every entity of the batch is read. Each stored bill is kept by id for its own snapshots.
      for (DynamicObject dataEntity : e.getDataEntities()) {
      DynamicObjectType dot = dataEntity.getDynamicObjectType();
      if (dot.getProperties().containsKey("taxorg") && dot.getProperties().containsKey("startdate") && dot.getProperties().containsKey("enddate") && dot.getProperties().containsKey("salesamount") && dot.getProperties().containsKey("salesentry") && dot.getProperties().containsKey("deductionamount") && dot.getProperties().containsKey("deductentry")) {
         String id = dataEntity.getString("id");
         DynamicObject prepayproject = dataEntity.getDynamicObject("prepayproject");
         this.prepayproject = prepayproject == null ? 0L : prepayproject.getLong("id");
         // Only bills already in the database get a snapshot; a new bill is later treated as
         // having no stored entries.
         boolean exist = QueryServiceHelper.exists("tcvat_prepay_application", id);
         if (exist) {
            DynamicObject perpayApplication = BusinessDataServiceHelper.loadSingle(id, "tcvat_prepay_application");
            this.oldBills.put(id, perpayApplication);
         }

      }
      }
   }

   /**
    * Bills are handled one at a time, and the shared fields are reset for each bill before its
    * invoices are updated.
    */
   public void endOperationTransaction(EndOperationTransactionArgs e) {
      for (DynamicObject dataEntities : e.getDataEntities()) {
      DynamicObjectType dot = dataEntities.getDynamicObjectType();
      if (dot.getProperties().containsKey("taxorg") && dot.getProperties().containsKey("startdate") && dot.getProperties().containsKey("enddate") && dot.getProperties().containsKey("salesamount") && dot.getProperties().containsKey("salesentry") && dot.getProperties().containsKey("deductionamount") && dot.getProperties().containsKey("deductentry")) {
         DynamicObject oldBill = this.oldBills.get(dataEntities.getString("id"));
         // A missing snapshot yields empty collections, so every entry of a new bill counts as
         // added and nothing is rolled back.
         this.SALESENTRY = oldBill == null ? new DynamicObjectCollection() : oldBill.getDynamicObjectCollection("salesentry");
         this.DEDUCTENTRY = oldBill == null ? new DynamicObjectCollection() : oldBill.getDynamicObjectCollection("deductentry");
         DynamicObject prepayproject = dataEntities.getDynamicObject("prepayproject");
         this.prepayproject = prepayproject == null ? 0L : prepayproject.getLong("id");
         DynamicObjectCollection salesentrys = dataEntities.getDynamicObjectCollection("salesentry");
         // Sales invoices are handled before deduction invoices; the two share only the fields set
         // just above.
         changedStatus(salesentrys);
         DynamicObjectCollection deductentry = dataEntities.getDynamicObjectCollection("deductentry");
         this.balanceHandler(deductentry);
      }
      }
   }

   /**
    * Reverses the stored deductions that were removed or changed and applies the new or changed
    * ones to the deduction invoices.
    */
   private void balanceHandler(DynamicObjectCollection deductentry) {
      List<DynamicObject> deleteDeductentry = new ArrayList<>();
      // A clone is filtered so that dropping unchanged entries does not alter the bill's own
      // deductentry collection.
      DynamicObjectCollection collection = (DynamicObjectCollection)deductentry.clone();
      this.filtrateDeleteData(collection, this.DEDUCTENTRY, deleteDeductentry, "dinvoiceid", "rim");

      try {
         // The lock name uses the current project id, so two saves for the same project never
         // update the same invoices at the same time.
         DLock lock = DLock.create("prepayap_" + this.prepayproject);
         Throwable primaryException = null;

         try {
            lock.lock();
            // Rollback runs before the new deductions are applied, so a changed entry first
            // returns its old amount and then takes its new one. The negative check runs last, on
            // the invoices as saved.
            this.splitInvoice(deleteDeductentry, true);
            this.splitInvoice(collection, false);
            this.checkNegativeNumber(collection);
         } catch (Throwable thrown) {
            primaryException = thrown;
            throw thrown;
         } finally {
            if (lock != null) {
               // When the body has already failed, a failure while closing the lock is attached as
               // suppressed, so the first error is the one rethrown.
               if (primaryException != null) {
                  try {
                     lock.close();
                  } catch (Throwable closeException) {
                     primaryException.addSuppressed(closeException);
                  }
               } else {
                  lock.close();
               }
            }

         }
      } catch (Exception ex) {
         // Any exception from the locked steps is logged and rethrown as a business exception with
         // the same message, which fails the save.
         logger.info(ex.getMessage());
         throw new KDBizException(ex.getMessage());
      }

   }

   /**
    * An entry is handled only by the table whose list of type numbers holds its invoice type
    * number; entries whose type is in none of the lists change no invoice.
    */
   private void splitInvoice(List<DynamicObject> deductentry, boolean isRollback) {
      this.splitInvoice(deductentry, "rim_inv_special", Arrays.asList("2", "4"), isRollback);
      this.splitInvoice(deductentry, "rim_inv_ordinary", Arrays.asList("1", "3"), isRollback);
      this.splitInvoice(deductentry, "rim_inv_electric", Arrays.asList("26", "27"), isRollback);
   }

   /**
    * Handles only entries whose invoice type number is in invoiceTypeList for this invoice table.
    * Concurrent collections are used because they are filled from a parallel stream. The map keeps
    * one entry per invoice; further entries naming the same invoice are handled in another pass
    * once these invoices are saved, so every entry's deduction counts.
    */
   private void splitInvoice(List<DynamicObject> deductentry, String entryName, List<String> invoiceTypeList, boolean isRollback) {
      List<Long> invoiceIdList = new CopyOnWriteArrayList<>();
      Map<String, DynamicObject> invoiceIdToObjMap = new ConcurrentHashMap<>(32);
      List<DynamicObject> sameInvoiceEntries = new CopyOnWriteArrayList<>();
      deductentry.parallelStream().forEach((object1) -> {
         if (invoiceTypeList.contains(object1.getDynamicObject("dinvoicetype").getString("number"))) {
            // putIfAbsent is atomic, so exactly one entry per invoice id goes into this pass.
            // Which of several entries for one invoice wins depends on the parallel stream's
            // order.
            if (invoiceIdToObjMap.putIfAbsent(object1.getString("dinvoiceid"), object1) == null) {
               invoiceIdList.add(object1.getLong("dinvoiceid"));
            } else {
               sameInvoiceEntries.add(object1);
            }
         }

      });
      MainEntityType rimInvEntity = EntityMetadataCache.getDataEntityType(entryName);
      // Invoices are loaded fresh from this table, so the amounts below reflect any save made by
      // an earlier pass or table.
      DynamicObject[] invoiceArray = BusinessDataServiceHelper.load(invoiceIdList.toArray(new Long[0]), rimInvEntity);
      StringBuilder sb = new StringBuilder();
      // At most 100 invoices are written to the log line for each pass.
      Arrays.stream(invoiceArray).limit(100L).forEach((e) -> {
         DynamicObject dynamicObject = invoiceIdToObjMap.get(e.getString("id"));
         sb.append(String.format("\n invoicetype:%1$s, dinvoicecode:%2$s, dinvoiceno:%3$s, dtotalamount:%4$s, dcurrentdeduct:%5$s, availdeduct:%6$s, remaindeduct:%7$s, totaldeduct:%8$s", entryName, dynamicObject.get("dinvoicecode"), dynamicObject.get("dinvoiceno"), dynamicObject.get("dtotalamount"), dynamicObject.get("dcurrentdeduct"), e.get("avail_deduct"), e.get("remain_deduct"), e.get("total_deduct")));
      });
      logger.info("===PrepayApplicationSaveOp===billno:{},isRollback:{},deductentry:{}", new Object[]{this.getOperationResult().getBillNos().toString(), isRollback, sb});
      // Each loaded invoice is matched to its entry by id, and the checks throw before the save,
      // so a rejected pass saves none of its invoices.
      if (isRollback) {
         for (DynamicObject object : invoiceArray) {
            rollbackAmount(invoiceIdToObjMap, object);
         }
      } else {
         for (DynamicObject object : invoiceArray) {
            setAmount(invoiceIdToObjMap, object);
         }
      }

      // The save comes before the next pass, so entries sharing an invoice add up. For example,
      // three entries of 10, 20 and 30 on one invoice take three passes, and each pass loads the
      // totals left by the one before.
      SaveServiceHelper.save(invoiceArray);
      if (!sameInvoiceEntries.isEmpty()) {
         // The recursion ends because each pass takes at least one entry off the list; its depth
         // equals the largest number of entries naming one invoice.
         this.splitInvoice(sameInvoiceEntries, entryName, invoiceTypeList, isRollback);
      }
   }

   /**
    * Sales invoices whose entries were removed from the bill get status "20", and every invoice
    * still on the bill gets "30".
    */
   private void changedStatus(DynamicObjectCollection salesentrys) {
      List<DynamicObject> deleteSalesentry = new ArrayList<>();
      // For "sim", only entries whose sinvoiceid no longer appears are collected; salesentrys
      // itself is not changed.
      this.filtrateDeleteData(salesentrys, this.SALESENTRY, deleteSalesentry, "sinvoiceid", "sim");
      List<DynamicObject> vatinvoiceList = new ArrayList<>(deleteSalesentry.size() + salesentrys.size());

      for (DynamicObject salesentry : deleteSalesentry) {
         // Removed entries are listed first, so an invoice that was removed and then added again
         // also appears later with "30".
         vatinvoiceList.add(setPrepayStatus(salesentry, "20"));
      }

      for (DynamicObject salesentry : salesentrys) {
         vatinvoiceList.add(setPrepayStatus(salesentry, "30"));
      }

      // The updates are handed to the shared thread pool service rather than saved in this method.
      ThreadPoolsService.getInstance().submit(new PartitionUpdateTask(vatinvoiceList));
   }

   // Collects old entries that were removed or whose deduction changed; for "rim", unchanged entries are dropped from the new collection.
   private void filtrateDeleteData(DynamicObjectCollection objects, DynamicObjectCollection oldObjects, List<DynamicObject> deleteData, String filedId, String entryName) {
      // For example, with stored A 100 and B 50 and new A 100, B 80 and C 30: A matches and is
      // dropped from the new list, old B goes to deleteData so 50 is rolled back, and new B and C
      // stay so 80 and 30 are applied.
      for (DynamicObject dynamicObject : oldObjects) {
         boolean needRollback = true;
         DynamicObject matched = null;
         long oldId = dynamicObject.getLong(filedId);

         for (DynamicObject object : objects) {
            long id = object.getLong(filedId);
            if (oldId == id) {
               // Sales entries match on invoice id alone; their amounts are not compared.
               if (!"rim".equals(entryName)) {
                  needRollback = false;
                  break;
               }
               // A missing dcurrentdeduct counts as zero on both sides, so null and 0 match.
               BigDecimal newDeduct = Optional.ofNullable(object.getBigDecimal("dcurrentdeduct")).orElse(BigDecimal.ZERO);
               BigDecimal oldDeduct = Optional.ofNullable(dynamicObject.getBigDecimal("dcurrentdeduct")).orElse(BigDecimal.ZERO);
               if (newDeduct.compareTo(oldDeduct) == 0) {
                  needRollback = false;
                  matched = object;
                  break;
               }
            }
         }

         // An old entry with no match, or whose deduction differs on every matching entry, is
         // rolled back in full.
         if (needRollback) {
            deleteData.add(dynamicObject);
         } else if ("rim".equals(entryName)) {
            // Removes only the new entry that matched this old one.
            objects.remove(matched);
         }
      }

   }

   /**
    * Returns one entry's dcurrentdeduct to an invoice. For example, with total_amount 1000,
    * total_deduct 300, remain_deduct 700, avail_deduct 700 and a deduction of 100, the results are
    * 200, 800 and 800.
    */
   private void rollbackAmount(Map<String, DynamicObject> specialMap, DynamicObject dinvoice) {
      DynamicObject oldInvoice = specialMap.get(dinvoice.getString("id"));
      BigDecimal total_amount = dinvoice.getBigDecimal("total_amount");
      BigDecimal total_deduct = dinvoice.getBigDecimal("total_deduct").subtract(oldInvoice.getBigDecimal("dcurrentdeduct"));
      // Each new value must stay between 0 and total_amount; when one falls outside, the invoice
      // has changed since the bill was loaded and the user is asked to refresh. Values already set
      // stay on this in-memory invoice only.
      if (total_deduct.compareTo(BigDecimal.ZERO) >= 0 && total_deduct.compareTo(total_amount) <= 0) {
         dinvoice.set("total_deduct", total_deduct);
         BigDecimal remain_deduct = dinvoice.getBigDecimal("remain_deduct").add(oldInvoice.getBigDecimal("dcurrentdeduct"));
         if (remain_deduct.compareTo(BigDecimal.ZERO) >= 0 && remain_deduct.compareTo(total_amount) <= 0) {
            dinvoice.set("remain_deduct", remain_deduct);
            BigDecimal avail_deduct = dinvoice.getBigDecimal("avail_deduct").add(oldInvoice.getBigDecimal("dcurrentdeduct"));
            if (avail_deduct.compareTo(BigDecimal.ZERO) >= 0 && avail_deduct.compareTo(total_amount) <= 0) {
               dinvoice.set("avail_deduct", avail_deduct);
            } else {
               throw new KDBizException(ResManager.loadKDString("检测到分包发票的“剩余扣除额”已发生变化，请点击“刷新”查看最新的数据。", "PrepayApplicationSaveOp_3", "taxc-tcvat", new Object[0]));
            }
         } else {
            throw new KDBizException(ResManager.loadKDString("检测到分包发票的“剩余扣除额”已发生变化，请点击“刷新”查看最新的数据。", "PrepayApplicationSaveOp_3", "taxc-tcvat", new Object[0]));
         }
      } else {
         throw new KDBizException(ResManager.loadKDString("检测到分包发票的“剩余扣除额”已发生变化，请点击“刷新”查看最新的数据。", "PrepayApplicationSaveOp_3", "taxc-tcvat", new Object[0]));
      }
   }

   /**
    * Takes one entry's dcurrentdeduct from an invoice. For example, with total_amount 1000,
    * total_deduct 200, avail_deduct 800, remain_deduct 800 and a deduction of 300, the results are
    * 500, 500 and 500. A deduction of 900 would push total_deduct to 1100 and throw.
    */
   private static void setAmount(Map<String, DynamicObject> invoiceMap, DynamicObject object) {
      DynamicObject deductObject = invoiceMap.get(object.getString("id"));
      BigDecimal total_amount = object.getBigDecimal("total_amount");
      BigDecimal total_deduct = object.getBigDecimal("total_deduct").add(deductObject.getBigDecimal("dcurrentdeduct"));
      if (total_deduct.compareTo(BigDecimal.ZERO) >= 0 && total_deduct.compareTo(total_amount) <= 0) {
         object.set("total_deduct", total_deduct);
         BigDecimal avail_deduct = object.getBigDecimal("avail_deduct").subtract(deductObject.getBigDecimal("dcurrentdeduct"));
         if (avail_deduct.compareTo(BigDecimal.ZERO) >= 0 && avail_deduct.compareTo(total_amount) <= 0) {
            object.set("avail_deduct", avail_deduct);
            BigDecimal remain_deduct = object.getBigDecimal("remain_deduct").subtract(deductObject.getBigDecimal("dcurrentdeduct"));
            if (remain_deduct.compareTo(BigDecimal.ZERO) >= 0 && remain_deduct.compareTo(total_amount) <= 0) {
               object.set("remain_deduct", remain_deduct);
            } else {
               throw new KDBizException(ResManager.loadKDString("检测到分包发票的“剩余扣除额”已发生变化，请点击“刷新”查看最新的数据。", "PrepayApplicationSaveOp_3", "taxc-tcvat", new Object[0]));
            }
         } else {
            throw new KDBizException(ResManager.loadKDString("检测到分包发票的“剩余扣除额”已发生变化，请点击“刷新”查看最新的数据。", "PrepayApplicationSaveOp_3", "taxc-tcvat", new Object[0]));
         }
      } else {
         throw new KDBizException(ResManager.loadKDString("检测到分包发票的“剩余扣除额”已发生变化，请点击“刷新”查看最新的数据。", "PrepayApplicationSaveOp_3", "taxc-tcvat", new Object[0]));
      }
   }

   /**
    * Builds a new sim_vatinvoice object whose only fields set are the invoice id taken from the
    * entry and the given status.
    */
   private static DynamicObject setPrepayStatus(DynamicObject salesentry, String status) {
      DynamicObject resultObject = BusinessDataServiceHelper.newDynamicObject("sim_vatinvoice");
      resultObject.set("id", salesentry.getLong("sinvoiceid"));
      resultObject.set("advancepaymentstatus", status);
      return resultObject;
   }

   /**
    * Checks only the entries left after filtering, that is the new or changed deductions, on all
    * three invoice tables after they were saved.
    */
   private void checkNegativeNumber(DynamicObjectCollection deductentry) {
      List<Long> dinvoiceid = deductentry.stream().map((e) -> {
         return e.getLong("dinvoiceid");
      }).collect(Collectors.toList());
      // A negative remain_deduct on any of these invoices fails the save with the same refresh
      // message that the amount checks use.
      if (QueryServiceHelper.exists("rim_inv_special", new QFilter[]{(new QFilter("id", "in", dinvoiceid)).and("remain_deduct", "<", BigDecimal.ZERO)}) || QueryServiceHelper.exists("rim_inv_ordinary", new QFilter[]{(new QFilter("id", "in", dinvoiceid)).and("remain_deduct", "<", BigDecimal.ZERO)}) || QueryServiceHelper.exists("rim_inv_electric", new QFilter[]{(new QFilter("id", "in", dinvoiceid)).and("remain_deduct", "<", BigDecimal.ZERO)})) {
         throw new KDBizException(ResManager.loadKDString("检测到分包发票的“剩余扣除额”已发生变化，请点击“刷新”查看最新的数据。", "PrepayApplicationSaveOp_3", "taxc-tcvat", new Object[0]));
      }
   }
}
