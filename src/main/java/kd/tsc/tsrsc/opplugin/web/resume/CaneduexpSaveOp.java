/*
 * After education records are saved, recomputes which record of each affected candidate is flagged
 * as highest degree and copies that record's school, major and education onto the candidate.
 * Records are grouped per candidate in eduMap. Either autoSetHighestDegree picks one record by
 * ranking, or handleHighestDegreeMutex keeps only the records flagged in this save. Both mutate
 * the same objects held in eduMap, so the final loop reads the adjusted flags without reloading.
 * Candidates are then saved in one nested save operation, and a failure throws.
 */
package kd.tsc.tsrsc.opplugin.web.resume;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.service.operation.OperationServiceImpl;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.hr.hbp.opplugin.web.HRDataBaseOp;
import kd.tsc.tsrsc.business.application.service.ICandidateApplicationService;
import kd.tsc.tsrsc.opplugin.validator.resume.CaneduexpSaveValidator;

/**
 * <p>教育经历保存操作：添加属性报名事件、添加校验事件、结束事务提交时获取教育经历最高学历之后同步到应聘人员</p>
 */
public final class CaneduexpSaveOp extends HRDataBaseOp {

    /**
     * 应聘人员 服务类
     */
    private final ICandidateApplicationService candidateServiceHelper = ICandidateApplicationService.getInstance();

    /**
     * 重写属性报名事件：设置属性列表包括 所有基础字段
     *
     * @param e 属性报名事件参数
     */
    @Override
    public void onPreparePropertys(final PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        e.getFieldKeys().addAll(this.billEntityType.getAllFields().keySet());
    }

    /**
     * 重写添加校验事件：添加 教育经历保存校验器
     *
     * @param eventArgs 事件参数
     */
    @Override
    public void onAddValidators(final AddValidatorsEventArgs eventArgs) {
        eventArgs.addValidator(new CaneduexpSaveValidator());
    }

    /**
     * 重写 结束事务提交事件：获取教育经历根据 是否最高学历和获取学位等相关因素获取最高学历，并同步到应聘人员中
     *
     * @param e 参数
     */
    @Override
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        super.endOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        if (dataEntities.length == 0) {
            return;
        }
        // Records without a candidate (id 0) are dropped and duplicates removed, so each candidate
        // is processed once; if none remain, nothing is queried.
        List<Long> candidateIds = Arrays.stream(dataEntities)
                .filter(data -> data.getLong("candidate_id") != 0)
                .map(data -> data.getLong("candidate_id"))
                .distinct()
                .collect(Collectors.toList());
        if (candidateIds.isEmpty()) {
            return;
        }

        // 批量查询应聘人员
        DynamicObject[] candidates = candidateServiceHelper.loadDynamicObjectArray(
                new QFilter[]{new QFilter("id", "in", candidateIds)});
        // If the query returned the same id twice, the later object wins; candidates that are not
        // found are skipped in the update loop.
        Map<Long, DynamicObject> candidateMap = Arrays.stream(candidates)
                .collect(Collectors.toMap(data -> data.getLong("id"), data -> data, (oldValue, newValue) -> newValue));

        // 查询教育经历，按 candidate_id 分组
        DynamicObject[] allEducations = candidateServiceHelper.getCaneduexpDomainService()
                .loadDynamicObjectArray(new QFilter[]{new QFilter("candidate.id", "in", candidateIds)});
        // eduMap holds every stored education record of each candidate, not only the ones in this
        // save; a candidate with no records has no entry.
        Map<Long, List<DynamicObject>> eduMap = new HashMap<>(candidateIds.size());
        for (DynamicObject edu : allEducations) {
            Long candidateId = edu.getLong("candidate.id");
            eduMap.computeIfAbsent(candidateId, k -> new ArrayList<>()).add(edu);
        }

        // 检查是否需要自动设置最高学历
        boolean autoSetHighest = Boolean.TRUE.toString().equals(
                getOption().getVariableValue("autoSetHighestDegree", ""));
        if (autoSetHighest) {
            // 自动设定最高学历
            autoSetHighestDegree(eduMap, allEducations);
        } else {
            // 处理最高学历唯一性
            handleHighestDegreeMutex(dataEntities, eduMap, allEducations);
        }

        // 更新应聘人员
        List<DynamicObject> updateList = new ArrayList<>(10);
        for (Long candidateId : candidateIds) {
            DynamicObject candidate = candidateMap.get(candidateId);
            if (candidate == null) {
                continue;
            }
            // 从eduMap中查找最高学历
            List<DynamicObject> eduList = eduMap.get(candidateId);
            DynamicObject highestEducation = null;
            if (eduList != null) {
                for (DynamicObject edu : eduList) {
                    // Takes the first flagged record in load order; if more than one record of a
                    // candidate is still flagged, the first one loaded wins.
                    if (edu.getBoolean("ishighestdegree")) {
                        highestEducation = edu;
                        break;
                    }
                }
            }

            if (highestEducation != null) {
                candidate.set("graduateschool", highestEducation.getDynamicObject("graduateschool"));
                candidate.set("major", highestEducation.get("major"));
                candidate.set("education", highestEducation.getDynamicObject("education"));
            } else {
                candidate.set("graduateschool", null);
                candidate.set("major", null);
                candidate.set("education", null);
            }
            // Every candidate that was found is saved, even when its values did not change.
            updateList.add(candidate);
        }

        // 批量保存应聘人员
        if (!updateList.isEmpty()) {
            OperationServiceImpl operationService = new OperationServiceImpl();
            OperateOption operateOption = OperateOption.create();
            operateOption.setVariableValue("ishasright", Boolean.TRUE.toString());
            operateOption.setVariableValue("isaddfromappfile", Boolean.TRUE.toString());
            OperationResult result = operationService.localInvokeOperation("save",
                    updateList.toArray(new DynamicObject[0]), operateOption);
            if (!result.isSuccess()) {
                // Throwing makes this education save fail with the nested save's message.
                throw new KDBizException(new ErrorCode("IGNORE_CHECK_OTHER-023", result.getMessage()));
            }
        }
    }

    /**
     * 自动设置最高学历
     *
     * @param eduMap 教育经历Map
     * @param allEducations 所有教育经历
     */
    private void autoSetHighestDegree(Map<Long, List<DynamicObject>> eduMap, DynamicObject[] allEducations) {
        // Each candidate's list is ranked separately and saved with its own save call, so one
        // batch can issue several saves.
        for (Map.Entry<Long, List<DynamicObject>> entry : eduMap.entrySet()) {
            List<DynamicObject> eduList = entry.getValue();
            if (eduList.isEmpty()) {
                continue;
            }

            // 选择最高学历
            DynamicObject highest = selectHighestEducation(eduList);
            if (highest == null) {
                continue;
            }

            // 更新标记
            long highestId = highest.getLong("id");
            List<DynamicObject> changedEdus = new ArrayList<>();
            for (DynamicObject edu : eduList) {
                // Example: records 11, 12 and 13, with 12 chosen and 11 flagged. Record 11 is set
                // false, 12 is set true, 13 is untouched, and only 11 and 12 are saved.
                boolean shouldBeHighest = (edu.getLong("id") == highestId);
                if (edu.getBoolean("ishighestdegree") != shouldBeHighest) {
                    edu.set("ishighestdegree", shouldBeHighest);
                    changedEdus.add(edu);
                }
            }

            // 只保存变化的记录
            if (!changedEdus.isEmpty()) {
                SaveServiceHelper.save(changedEdus.toArray(new DynamicObject[0]));
            }
        }
    }

    /**
     * 处理最高学历唯一性
     *
     * @param dataEntities 当前保存的数据
     * @param eduMap 教育经历Map
     * @param allEducations 所有教育经历
     */
    private void handleHighestDegreeMutex(DynamicObject[] dataEntities,
                                          Map<Long, List<DynamicObject>> eduMap,
                                          DynamicObject[] allEducations) {

        // 收集每个候选人被勾选的最高学历ID
        Map<Long, Set<Long>> highestMarkedMap = new HashMap<>(dataEntities.length);
        // Only records in this save that carry the flag count as chosen. A set is used because one
        // candidate may have several flagged records in the same batch, and all of them keep the
        // flag.
        for (DynamicObject data : dataEntities) {
            if (data.getBoolean("ishighestdegree")) {
                Long cid = data.getLong("candidate_id");
                highestMarkedMap.computeIfAbsent(cid, k -> new HashSet<>(16)).add(data.getLong("id"));
            }
        }

        // If nothing in the batch is flagged, existing flags on other records are left as they
        // are.
        if (highestMarkedMap.isEmpty()) {
            return;
        }

        // 取消其他最高学历
        List<DynamicObject> clearList = new ArrayList<>(allEducations.length);
        for (Map.Entry<Long, Set<Long>> entry : highestMarkedMap.entrySet()) {
            Long cid = entry.getKey();
            Set<Long> markedIds = entry.getValue();

            List<DynamicObject> eduList = eduMap.get(cid);
            if (eduList == null) {
                continue;
            }

            // Example: records 21 (saved now, flagged) and 22 (stored earlier, flagged) belong to
            // one candidate. markedIds is {21}, so 22 is set false and saved, leaving 21 as the
            // only highest degree.
            for (DynamicObject edu : eduList) {
                if (edu.getBoolean("ishighestdegree")) {
                    long eduId = edu.getLong("id");
                    if (!markedIds.contains(eduId)) {
                        edu.set("ishighestdegree", false);
                        clearList.add(edu);
                    }
                }
            }
        }

        if (!clearList.isEmpty()) {
            SaveServiceHelper.save(clearList.toArray(new DynamicObject[0]));
        }
    }

    /**
     * 选择最高学历（按学位、毕业时间、入学时间）
     *
     * @param educations 教育经历列表
     * @return 最高学历
     */
    private DynamicObject selectHighestEducation(List<DynamicObject> educations) {
        if (educations == null || educations.isEmpty()) {
            return null;
        }

        // Sorts a copy, so the caller's list order, which the candidate-update loop relies on, is
        // not changed.
        List<DynamicObject> sorted = new ArrayList<>(educations);
        sorted.sort((e1, e2) -> {
            // 1. 按学历等级排序，已配置学历优先
            boolean hasEdu1 = e1.getDynamicObject("education") != null;
            boolean hasEdu2 = e2.getDynamicObject("education") != null;

            // Records with an education reference rank before those without, whatever their index.
            if (hasEdu1 != hasEdu2) {
                return hasEdu1 ? -1 : 1;
            }

            int index1 = getEducationIndex(e1);
            int index2 = getEducationIndex(e2);
            if (index1 != index2) {
                // A lower index ranks higher: an education with index 1 comes before one with
                // index 3.
                return Integer.compare(index1, index2);
            }

            // 2. 按毕业日期降序
            Date end1 = e1.getDate("gradutiondate");
            Date end2 = e2.getDate("gradutiondate");
            // Graduation dates sort newest first and a missing date sorts last, so a later date
            // beats an earlier one, and either beats a record with no date.
            if (end1 == null && end2 != null) {
                return 1;
            }
            if (end1 != null && end2 == null) {
                return -1;
            }
            if (end1 != null && end2 != null) {
                int cmp = end2.compareTo(end1);
                if (cmp != 0) {
                    return cmp;
                }
            }

            // 3. 按入学日期降序
            Date start1 = e1.getDate("admissiondate");
            Date start2 = e2.getDate("admissiondate");
            // Admission dates are compared the same way, but only when graduation dates tie or are
            // both missing. If both admission dates are also missing, the records compare equal
            // and keep their original relative order, since List.sort is stable.
            if (start1 == null && start2 != null) {
                return 1;
            }
            if (start1 != null && start2 == null) {
                return -1;
            }
            if (start1 != null && start2 != null) {
                return start2.compareTo(start1);
            }
            return 0;
        });

        // The list is non-empty here, so the first element after sorting is the top-ranked record.
        return sorted.get(0);
    }

    /**
     * 获取教育背景的index（判断是否已配置）
     *
     * @param edu 教育经历
     * @return index值，0表示未配置
     */
    private int getEducationIndex(DynamicObject edu) {
        DynamicObject education = edu.getDynamicObject("education");
        if (education == null) {
            return 0;  // 未配置学历，优先级最低
        }
        // The configured index of the education record is used as-is; the comparator puts smaller
        // values first.
        return education.getInt("index");
    }
}
