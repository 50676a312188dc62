/*
 * Runs when candidate work-experience records are saved. It loads every field and registers a
 * validator. Before the transaction, it marks records whose end date is on or after 2099-12-31 as
 * ongoing. After the transaction, it takes the distinct candidate ids of the saved rows and loads
 * those candidates and all their work experiences. For each candidate it picks one experience by
 * end date, then start date, then unit name, and copies that experience's unitname and position
 * onto the candidate. It saves the changed candidates in one nested "save" call and throws if that
 * call fails.
 */
package kd.tsc.tsrsc.opplugin.web.resume;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.business.application.service.ICandidateApplicationService;
import kd.tsc.tsrsc.opplugin.validator.resume.CanpreworkSaveValidator;

/**
 * 简历中心-工作经历
 *
 */
public final class CanpreworkSaveOp extends HRDataBaseOp {


	/**
	 * Shared service used both to load candidates and, through getCanpreworkDomainService, to load
	 * their work experiences.
	 */
	private final ICandidateApplicationService candidateServiceHelper = ICandidateApplicationService.getInstance();

	@Override
	public void onPreparePropertys(PreparePropertysEventArgs e) {
		super.onPreparePropertys(e);
		// Adds every field key so that enddate, candidate_id and the other fields read later are
		// present on the data entities.
		e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
	}

	@Override
	public void onAddValidators(AddValidatorsEventArgs eventArgs) {
		eventArgs.addValidator(new CanpreworkSaveValidator());
	}

	@Override
	public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
		super.beforeExecuteOperationTransaction(e);

		DynamicObject[] dataEntities = e.getDataEntities();
		for (DynamicObject data : dataEntities) {
			// 结束时间不早于 2099-12-31 时标记为至今
			Date endDate = data.getDate("enddate");
			// The flag is only ever set to true here, never cleared, and a null end date leaves it
			// unchanged; setting it before the transaction lets it be stored by this same save.
			if (isMaxDate2099(endDate)) {
				data.set("isuntilnow", true);
			}

		}
	}

	@Override
	public void endOperationTransaction(EndOperationTransactionArgs e) {
		super.endOperationTransaction(e);
		DynamicObject[] dataEntities = e.getDataEntities();
		if (dataEntities.length == 0) {
			return;
		}
		// 获取候选人ID列表
		List<Long> candidateIds = Arrays.stream(dataEntities)
				.filter(data -> data.getLong("candidate_id") != 0)
				.map(data -> data.getLong("candidate_id"))
				.distinct()
				.collect(Collectors.toList());
		
		// Rows whose candidate_id is 0 were filtered out, so if all of them lack a candidate there
		// is nothing to update.
		if (candidateIds.isEmpty()) {
			return;
		}
		
		// 批量加载候选人
		DynamicObject[] candidates = candidateServiceHelper.loadDynamicObjectArray(
				new QFilter[] { new QFilter("id", "in", candidateIds) });
		
		// 按ID索引候选人
		Map<Long, DynamicObject> candidateMap = Arrays.stream(candidates)
				.collect(Collectors.toMap(data -> data.getLong("id"), data -> data, (oldValue, newValue) -> newValue));
		
		// 批量加载工作经历
		DynamicObject[] allWorkExperiences = candidateServiceHelper.getCanpreworkDomainService().loadDynamicObjectArray(new QFilter[] {
				new QFilter("candidate.id", "in", candidateIds) });
		
		// 按候选人ID分组工作经历
		Map<Long, List<DynamicObject>> workExpMap = new HashMap<>();
		// Experiences are read back from storage rather than taken from the saved rows, so the
		// choice spans every experience of each candidate, not only the ones in this operation.
		for (DynamicObject exp : allWorkExperiences) {
			Long candidateId = exp.getLong("candidate.id");
			workExpMap.computeIfAbsent(candidateId, k -> new ArrayList<>()).add(exp);
		}
		
		// 准备批量更新的候选人列表
		List<DynamicObject> updateList = new ArrayList<>(10);
		
		// 为每个候选人更新 unitname 和 position
		for (Long candidateId : candidateIds) {
			// An id with no loaded candidate is skipped.
			DynamicObject candidate = candidateMap.get(candidateId);
			if (candidate == null) {
				continue;
			}
			
			List<DynamicObject> workExpList = workExpMap.get(candidateId);
			// A candidate with no experiences keeps its current unitname and position.
			if (workExpList == null || workExpList.isEmpty()) {
				continue;
			}
			
			// 从工作经历中选择最优的（按照结束时间倒序，相同的仍然按开始时间倒序，再相同的按照字符顺序）
			DynamicObject bestWorkExp = selectBestWorkExperience(workExpList.toArray(new DynamicObject[0]));
			
			// selectBestWorkExperience returns null only for an empty array, which the check above
			// already rules out.
			if (bestWorkExp != null) {
				// 更新候选人的 unitname 和 position
				candidate.set("unitname", bestWorkExp.get("unitname"));
				candidate.set("position", bestWorkExp.get("position"));
				updateList.add(candidate);
			}
		}
		
		// 批量保存候选人
		if (!updateList.isEmpty()) {
			OperationServiceImpl operationService = new OperationServiceImpl();
			OperateOption operateOption = OperateOption.create();
			operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
			operateOption.setVariableValue("isaddfromappfile", Boolean.TRUE.toString());
			// One local save covers all updated candidates, with the two option variables set to
			// "true".
			OperationResult result = operationService.localInvokeOperation("save", updateList.toArray(new DynamicObject[0]), operateOption);
			if (!result.isSuccess()) {
				// The failure is raised as a KDBizException that carries the save result's
				// message.
				throw new KDBizException(new ErrorCode("IGNORE_CHECK_OTHER-023", result.getMessage()));
			}
		}
	}
	
	/**
	 * 从工作经历中选择最优的工作经历
	 * 规则：按照结束时间倒序 > 开始时间倒序 > 单位名称字符顺序
	 */
	private DynamicObject selectBestWorkExperience(DynamicObject[] workExperiences) {
		if (workExperiences == null || workExperiences.length == 0) {
			return null;
		}
		
		// Copied into an ArrayList so it can be sorted, after which index 0 is the chosen record.
		List<DynamicObject> validExperiences = new ArrayList<>(Arrays.asList(workExperiences));
		
		// 使用规定的排序规则
		validExperiences.sort((exp1, exp2) -> {
			// 1. 首先按照结束时间倒序
			int endDateCompare = compareEndDate(exp1, exp2);
			if (endDateCompare != 0) {
				return endDateCompare;
			}
			
			// 2. 相同的情况下按照开始时间倒序
			int startDateCompare = compareStartDate(exp1, exp2);
			if (startDateCompare != 0) {
				return startDateCompare;
			}
			
			// 3. 再相同的情况下按照字符顺序
			String company1 = exp1.getString("unitname");
			String company2 = exp2.getString("unitname");
			if (company1 == null) {
				company1 = "";
			}
			if (company2 == null) {
				company2 = "";
			}
			// The comparison ignores case, and a null name counts as empty so it sorts first; for
			// example, "abc" sorts before "Bcd".
			return company1.compareToIgnoreCase(company2);
		});
		
		return validExperiences.get(0);
	}
	
	/**
	 * 比较结束时间的方法
	 */
	private int compareEndDate(DynamicObject exp1, DynamicObject exp2) {
		Date endDate1 = exp1.getDate("enddate");
		Date endDate2 = exp2.getDate("enddate");
		boolean isPresent1 = isMaxDate2099(endDate1);
		boolean isPresent2 = isMaxDate2099(endDate2);
		
		// An ongoing end date ranks ahead of any other date, and two ongoing dates tie whatever
		// their actual values are.
		if (isPresent1 && !isPresent2) {
			return -1;
		}
		if (!isPresent1 && isPresent2) {
			return 1;
		}
		if (isPresent1 && isPresent2) {
			return 0;
		}
		if (endDate1 == null && endDate2 == null) {
			return 0;
		}
		// A missing end date sorts after any real date.
		if (endDate1 == null) {
			return 1;
		}
		if (endDate2 == null) {
			return -1;
		}
		// The arguments are reversed to give newest first; with endDate1 2023-06-30 and endDate2
		// 2021-01-01 the result is negative, so exp1 comes first.
		return endDate2.compareTo(endDate1);
	}
	
	/**
	 * 比较开始时间的方法
	 */
	private int compareStartDate(DynamicObject exp1, DynamicObject exp2) {
		Date startDate1 = exp1.getDate("startdate");
		Date startDate2 = exp2.getDate("startdate");
		// Same rule as for end dates: nulls go last and later start dates come first.
		if (startDate1 == null && startDate2 == null) {
			return 0;
		}
		if (startDate1 == null) {
			return 1;
		}
		if (startDate2 == null) {
			return -1;
		}
		return startDate2.compareTo(startDate1);
	}
	/**
	 * 判断日期是否不早于 2099-12-31
	 */
	private boolean isMaxDate2099(Date date) {
		if (date == null) {
			return false;
		}
		// The conversion uses the JVM default time zone, so which calendar day a Date falls on
		// depends on the server's zone.
		LocalDate localDate = date.toInstant()
				.atZone(ZoneId.systemDefault())
				.toLocalDate();
		// 2099-12-31 itself counts, as does any later day; for example, 2100-01-01 gives true and
		// 2099-12-30 gives false.
		return !localDate.isBefore(LocalDate.of(2099, 12, 31));
	}
}
