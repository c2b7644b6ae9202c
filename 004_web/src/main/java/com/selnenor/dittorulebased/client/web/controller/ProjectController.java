package com.selnenor.dittorulebased.client.web.controller;

import com.selnenor.configuration.Application;
import com.selnenor.configuration.Log;
import com.selnenor.core.DataSource;
import com.selnenor.core.DataSourceIOMapping;
import com.selnenor.core.Model;
import com.selnenor.core.Project;
import com.selnenor.core.User;
import com.selnenor.dittorulebased.client.web.model.ConnectionResultModel;
import com.selnenor.dittorulebased.client.web.model.DataSourceIOMappingExtend;
import com.selnenor.dittorulebased.client.web.model.EvaluationResultExtend;
import com.selnenor.dittorulebased.client.web.model.KeyValueModel;
import com.selnenor.dittorulebased.client.web.model.ProjectDataSourceModel;
import com.selnenor.dittorulebased.client.web.model.ProjectEvaluationModel;
import com.selnenor.dittorulebased.client.web.model.ProjectIOMappingModel;
import com.selnenor.dittorulebased.client.web.model.QueryModel;
import com.selnenor.dittorulebased.client.web.model.TrainingModel;
import com.selnenor.dittorulebased.client.web.service.DataSourceService;
import com.selnenor.dittorulebased.client.web.service.EvaluationService;
import com.selnenor.dittorulebased.client.web.service.IOMappingService;
import com.selnenor.dittorulebased.client.web.service.LogService;
import com.selnenor.dittorulebased.client.web.service.ModelService;
import com.selnenor.dittorulebased.client.web.service.ProjectService;
import com.selnenor.dittorulebased.client.web.service.QueryService;
import com.selnenor.dittorulebased.client.web.service.RoleService;
import com.selnenor.dittorulebased.client.web.service.TrainingService;
import com.selnenor.dittorulebased.client.web.service.UserService;
import com.selnenor.dittorulebased.client.web.validator.BoudariesValidator;
import com.selnenor.dittorulebased.client.web.validator.IOMappingValidator;
import com.selnenor.dittorulebased.client.web.validator.InjectionValidator;
import com.selnenor.dittorulebased.client.web.validator.KeyValueInputsValidator;
import com.selnenor.dittorulebased.client.web.validator.ProjectChoosenModelValidator;
import com.selnenor.dittorulebased.client.web.validator.ProjectDataSourceValidator;
import com.selnenor.dittorulebased.client.web.validator.ProjectModelsValidator;
import com.selnenor.dittorulebased.client.web.validator.QueryInputsValidator;
import com.selnenor.dittorulebased.client.web.validator.ViewEvaluationValidator;
import com.selnenor.logger.Activity;
import com.selnenor.logger.ClientActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.security.authentication.AnonymousAuthenticationToken;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.stereotype.Controller;
import org.springframework.validation.BindingResult;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.ModelAttribute;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.context.annotation.SessionScope;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * Session scope gives each HTTP session its own instance, so every field below lives across that
 * user's requests and is shared by all handlers; values one request stores are what the next
 * request renders.
 */
@Controller
@SessionScope
public class ProjectController {
	
	/**
	 * Every method catches all exceptions and only logs them through this logger, so a failing
	 * step still returns the shared modelAndView with whatever state it had reached.
	 */
	static Logger logger = LogManager.getLogger(ProjectController.class.getName());	
	/**
	 * Validators fill the BindingResult of their handler; handlers read hasErrors() both to set an
	 * error flag for the page and to skip the service call.
	 */
	@Autowired 
	private ProjectDataSourceValidator projectDataSourceValidation;
	@Autowired 
	private IOMappingValidator ioMappingValidator;
	@Autowired 
	private ProjectModelsValidator projectModelsValidator;
	@Autowired 
	private ProjectChoosenModelValidator projectChoosenModelValidator;
	@Autowired 
	private KeyValueInputsValidator keyValueInputsValidator;
	@Autowired 
	private QueryInputsValidator queryInputsValidator;
	@Autowired 
	private BoudariesValidator boudariesValidator;
	@Autowired 
	private ViewEvaluationValidator viewEvaluationValidator;
	/**
	 * Services do all persistence, connection testing, training, evaluation and permission
	 * lookups; this controller only routes data between them and the session fields.
	 */
	@Autowired
	private DataSourceService dataSourceService;
	@Autowired
	private ProjectService projectService;
	@Autowired
	private IOMappingService ioMappingService;
	/**
	 * Used only by trainModels.
	 */
	@Autowired
	private TrainingService traningService;
	@Autowired
	private ModelService modelService;
	@Autowired
	private EvaluationService evaluationService;
	@Autowired
	private QueryService queryService;
	@Autowired
	private RoleService roleService;
	@Autowired
	private UserService userService;
	@Autowired
	private LogService logService;
	/**
	 * Applied to path ids and to whole posted forms before any handler acts; a failed check sends
	 * the user to /input-error.
	 */
	@Autowired
	private InjectionValidator injectionValidator;
	/**
	 * One activity object is reused by every handler: each branch overwrites its text and status,
	 * then logService writes it with the current user name.
	 */
	ClientActivity activity = new ClientActivity();
	/**
	 * Last submitted settings form, kept so the page shows the user's input again;
	 * innitProjectSettings replaces it with an empty form when another project is opened.
	 */
	ProjectDataSourceModel projectDataSourceForm = new ProjectDataSourceModel();
	/**
	 * Connection test result for the training data source; settingUpdate saves only while both
	 * this and eConnectionResult report success and at least one field name.
	 */
	ConnectionResultModel tConnectionResult = new ConnectionResultModel();
	/**
	 * Connection test result for the evaluation data source, handled the same way as
	 * tConnectionResult.
	 */
	ConnectionResultModel eConnectionResult = new ConnectionResultModel();
	/**
	 * Raw mapping rows from the last innitProjectIOMapping call.
	 */
	List<DataSourceIOMapping> projectIOMapping = new ArrayList();
	/**
	 * Training data source awaiting save: the stored copy after a page load, or the edited copy
	 * after a successful settingValidation; settingUpdate persists whichever is here.
	 */
	DataSource tDataSource = new DataSource();
	/**
	 * Evaluation counterpart of tDataSource, replaced and saved at the same points.
	 */
	DataSource eDataSource = new DataSource();
	/**
	 * Project shown on the page; settingValidation renames it in memory and settingUpdate saves
	 * it.
	 */
	Project project = new Project();
	/**
	 * Holds the model list and uploaded files; the same object backs the models form, the training
	 * tab and the model-choice form.
	 */
	TrainingModel trainingModel = new TrainingModel();
	Model bestModel = new Model();
	/**
	 * The single ModelAndView returned by every handler; view names and objects set in one request
	 * stay on it for later requests in the session unless overwritten.
	 */
	ModelAndView modelAndView = new ModelAndView();
	/**
	 * Backs the test, manual and view evaluation forms at once, so each handler updates only its
	 * own fields and leaves the others' results in place.
	 */
	ProjectEvaluationModel projectEvaluationForm = new ProjectEvaluationModel();
	/**
	 * Query form and last result for the training table.
	 */
	QueryModel queryTrainingForm = new QueryModel();
	/**
	 * Query form and last result for the evaluation table.
	 */
	QueryModel queryEvaluationForm = new QueryModel();	
	/**
	 * Id of the project whose cached forms are current; starts empty, is set when the project page
	 * loads and after each successful query or evaluation, and init methods compare it with the
	 * requested id to decide whether to reset forms.
	 */
	String projectId = "";
	
	/**
	 * Renders the project page, falling back to a redirect to the project list when the project
	 * cannot be loaded.
	 */
	@GetMapping(value = {"/projects/{id}"})
	public ModelAndView project(org.springframework.ui.Model model,@PathVariable("id") String id) {
		try {
			model.addAttribute("activeProjects", "active");
			// Default result; it stays only if the steps below do not replace it.
			modelAndView.setViewName("redirect:/projects");
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			// Anonymous users and ids that fail the injection check go to the input-error page
			// instead.
			if(!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(id)){
				innitProject(model,modelAndView , id);
				// The page is shown only when the loaded project carries the requested id;
				// otherwise the user goes back to the list.
				if(project.getId().equals(id)){					
					// Assigned after innitProject has run, so the init methods still compared
					// against the previously opened project and reset cached forms when the user
					// switched projects.
					this.projectId = project.getId(); 
					modelAndView.setViewName("project");
					onCheckPermissionUI(model,auth.getName());
					setWelcome(model, userService.getUserByContextUserName(auth.getName()));
				}else{
					modelAndView.setViewName("redirect:/projects");
				}
			}else{
				modelAndView.setViewName("redirect:/input-error");
			}
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}	
		return modelAndView;
	}
	
	/**
	 * Adds the user's first and last name for the greeting; if the user lookup gave nothing
	 * usable, the error is logged and the page renders without them.
	 */
	private void setWelcome(org.springframework.ui.Model model, User user) {
		try {
			model.addAttribute("firstName", user.getFirstName());
			model.addAttribute("lastName", user.getLastName());
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}	
    }
	
	
	/**
	 * Puts one boolean attribute per permission name, taken from roleService for the current user,
	 * so the template can show or hide each control; handlers check the same names again on
	 * submit.
	 */
	private void onCheckPermissionUI(org.springframework.ui.Model model, String contextUserName) {
		try {
			model.addAttribute("UPDATE_DATA_SOURCE", roleService.onCheckPermission("UPDATE_DATA_SOURCE", contextUserName));
			model.addAttribute("UPDATE_MAPPING", roleService.onCheckPermission("UPDATE_MAPPING",contextUserName));
			model.addAttribute("UPDATE_MODELS", roleService.onCheckPermission("UPDATE_MODELS",contextUserName));
			model.addAttribute("REPORT_MODELS", roleService.onCheckPermission("REPORT_MODELS",contextUserName));
			model.addAttribute("TRAIN_MODELS", roleService.onCheckPermission("TRAIN_MODELS",contextUserName));
			model.addAttribute("VIEW_MODEL", roleService.onCheckPermission("VIEW_MODEL",contextUserName));
			model.addAttribute("TEST_EVALUATION", roleService.onCheckPermission("TEST_EVALUATION",contextUserName));
			model.addAttribute("MANUAL_EVALUATION", roleService.onCheckPermission("MANUAL_EVALUATION",contextUserName));
			model.addAttribute("VIEW_DATA_SUBSET", roleService.onCheckPermission("VIEW_DATA_SUBSET",contextUserName));
			model.addAttribute("EXPORT_DATA_TO_EXCEL", roleService.onCheckPermission("EXPORT_DATA_TO_EXCEL",contextUserName));
			model.addAttribute("VIEW_USERS", roleService.onCheckPermission("VIEW_USERS",contextUserName));
			model.addAttribute("ADD_PROJECT", roleService.onCheckPermission("ADD_PROJECT",contextUserName));
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}	
    }


	/**
	 * Loads the project and, only when the returned id matches the request, starts the init chain
	 * with settings and then mapping.
	 */
	public void innitProject(org.springframework.ui.Model model,ModelAndView modelAndView ,String id){
		try {
			project=projectService.getProjectByProjectId(id);
			if(project.getId().equals(id)){
				modelAndView.addObject("project", project);
				innitProjectSettings(model,modelAndView ,id);
				innitProjectIOMapping(model,modelAndView ,id);
			}	
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}									
	}
	/**
	 * Fills the settings tab: reuses or resets the form, then tests the project's stored training
	 * and evaluation connections.
	 */
	public void innitProjectSettings(org.springframework.ui.Model model,ModelAndView modelAndView ,String id){
		try {
			// A different project id means the cached form belongs to another project, so an empty
			// form replaces it.
			if(!projectId.equals(id)){
				projectDataSourceForm = new ProjectDataSourceModel();
			}
			// The previous connection results are published first, so the attributes exist even if
			// a lookup or connection test below throws.
			model.addAttribute("projectDataSourceForm",projectDataSourceForm);
			model.addAttribute("tConnectionStatus", tConnectionResult.getStatus());
			model.addAttribute("tTotalRecords", tConnectionResult.getTotalRecords());
			model.addAttribute("tFieldName", tConnectionResult.getFieldNames());
			model.addAttribute("eConnectionStatus", eConnectionResult.getStatus());
			model.addAttribute("eTotalRecords", eConnectionResult.getTotalRecords());
			model.addAttribute("eFieldName", eConnectionResult.getFieldNames());
			// The "TRAINING" and "EVALUATION" keys pick which of the project's two data sources
			// the service returns.
			tDataSource=dataSourceService.getDataSourceByProjectId("TRAINING",id);
			modelAndView.addObject("tDataSource",tDataSource);
			eDataSource=dataSourceService.getDataSourceByProjectId("EVALUATION",id);	
			modelAndView.addObject("eDataSource",eDataSource);	
			// These assignments replace the cached sources and results with the stored ones, so a
			// page load between settingValidation and settingUpdate discards the edited, unsaved
			// sources.
			tConnectionResult=dataSourceService.getDataSourceConnection(tDataSource);								
			eConnectionResult=dataSourceService.getDataSourceConnection(eDataSource);
			model.addAttribute("tConnectionStatus", tConnectionResult.getStatus());
			model.addAttribute("tTotalRecords", tConnectionResult.getTotalRecords());
			model.addAttribute("tFieldName", tConnectionResult.getFieldNames());
			model.addAttribute("eConnectionStatus", eConnectionResult.getStatus());
			model.addAttribute("eTotalRecords", eConnectionResult.getTotalRecords());
			model.addAttribute("eFieldName", eConnectionResult.getFieldNames());
			// The settings error flag is set to true on every page build.
			model.addAttribute("settingError",true);
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}	
	}
	
	/**
	 * Checks edited settings by applying them to copies of both stored data sources and testing
	 * both connections; nothing is saved here, but on success the edited copies are cached for
	 * settingUpdate.
	 */
	@PostMapping(value={"/projects/{id}/setting/validation"})	
	public ModelAndView settingValidation(@PathVariable("id") String id,@ModelAttribute("projectDataSourceForm") ProjectDataSourceModel projectDataSourceForm,BindingResult bindingResult,org.springframework.ui.Model model) {	
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			// Both the path id and every posted form field must pass the injection check;
			// otherwise the request ends at input-error with an ERROR entry.
			if(!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(projectDataSourceForm) && injectionValidator.isValidInjection(id)){
				Boolean isAllowToAccess = roleService.onCheckPermission("UPDATE_DATA_SOURCE",auth.getName());
				if(isAllowToAccess){
					model.addAttribute("activeProjects", "active");
					// The posted form is cached before validation so the page shows the user's
					// input even when it is rejected.
					this.projectDataSourceForm=projectDataSourceForm;
					projectDataSourceValidation.validate(projectDataSourceForm, bindingResult);
					model.addAttribute("settingError",bindingResult.hasErrors());
					// No view name is set on this path; the shared modelAndView keeps the view
					// chosen by the previous request.
					if (!bindingResult.hasErrors()) {
						DataSource tDataSource = new DataSource();
						// Starting from the stored source keeps its id and any stored fields the
						// form does not cover; only the listed fields take the form's values. The
						// local variable shadows the field, so the session copy changes only after
						// both tests pass.
						tDataSource=dataSourceService.getDataSourceByProjectId("TRAINING",id);	
						tDataSource.setName(projectDataSourceForm.getTname());
						tDataSource.setDescription(projectDataSourceForm.getTdescription());	
						tDataSource.setDbName(projectDataSourceForm.getTdbName());
						tDataSource.setDbHost(projectDataSourceForm.getTdbHost());
						tDataSource.setDbPort(projectDataSourceForm.getTdbPort());
						tDataSource.setDbUsername(projectDataSourceForm.getTdbUsername());
						tDataSource.setDbPassword(projectDataSourceForm.getTdbPassword());
						tDataSource.setDbTableName(projectDataSourceForm.getTdbTableName());
						modelAndView.addObject("tDataSource",tDataSource);
						// Tests the edited training settings; the result decides whether they are
						// cached.
						ConnectionResultModel tConnectionResult=dataSourceService.getDataSourceConnection(tDataSource);								
													
						DataSource eDataSource = new DataSource();
						eDataSource=dataSourceService.getDataSourceByProjectId("EVALUATION",id);	
						eDataSource.setName(projectDataSourceForm.getEname());
						eDataSource.setDescription(projectDataSourceForm.getEdescription());	
						eDataSource.setDbName(projectDataSourceForm.getEdbName());
						eDataSource.setDbHost(projectDataSourceForm.getEdbHost());
						eDataSource.setDbPort(projectDataSourceForm.getEdbPort());
						eDataSource.setDbUsername(projectDataSourceForm.getEdbUsername());
						eDataSource.setDbPassword(projectDataSourceForm.getEdbPassword());
						eDataSource.setDbTableName(projectDataSourceForm.getEdbTableName());
						modelAndView.addObject("eDataSource",eDataSource);	
						// Same test for the edited evaluation settings.
						ConnectionResultModel eConnectionResult=dataSourceService.getDataSourceConnection(eDataSource);
						
						model.addAttribute("tConnectionStatus", tConnectionResult.getStatus());
						model.addAttribute("tTotalRecords", tConnectionResult.getTotalRecords());
						model.addAttribute("tFieldName", tConnectionResult.getFieldNames());
						model.addAttribute("eConnectionStatus", eConnectionResult.getStatus());
						model.addAttribute("eTotalRecords", eConnectionResult.getTotalRecords());
						model.addAttribute("eFieldName", eConnectionResult.getFieldNames());
						// Both sources must connect and each must report at least one field name;
						// for example, a training source that connects but yields an empty field
						// list keeps settingError true and caches nothing.
						if(tConnectionResult.getStatus() && 
								eConnectionResult.getStatus() && 
								!tConnectionResult.getFieldNames().isEmpty() && 
								!eConnectionResult.getFieldNames().isEmpty()){
							this.projectDataSourceForm=projectDataSourceForm;
							this.tConnectionResult=tConnectionResult;
							this.eConnectionResult=eConnectionResult;
							this.tDataSource=tDataSource;
							this.eDataSource=eDataSource;
							// The project is reloaded and renamed only in memory; settingUpdate
							// persists it together with the two sources.
							project=projectService.getProjectByProjectId(id);
							project.setName(projectDataSourceForm.getName());
							project.setDescription(projectDataSourceForm.getDescription());
							model.addAttribute("settingError",false);
						}else{
							model.addAttribute("settingError",true);	
						}
						onCheckPermissionUI(model,auth.getName());
						// Refills the mapping tab and, through it, the later tabs for the page
						// rendered from this request.
						innitProjectIOMapping(model,modelAndView ,id);
						activity.setActivity("isAllowToAccess=true"+ " => "+"settingValidation"+ " => " +"URL=/projects/"+id+"/setting/validation");
						activity.setActivityStatus(Activity.STATUS.PASS);						
					}
				}else{
					activity.setActivity("isAllowToAccess=false"+ " => "+"settingValidation"+ " => " +"URL=/projects/"+id+"/setting/validation");
					activity.setActivityStatus(Activity.STATUS.FAIL);
				}		
			}else{
				activity.setActivity("authenticated=false"+ " => "+"settingValidation"+ " => " +"URL=/projects/"+id+"/setting/validation");
				activity.setActivityStatus(Activity.STATUS.ERROR);
				modelAndView.setViewName("redirect:/input-error");
			}
			// Written for every branch, including permission denial and validation errors, because
			// activity text is set in each branch.
			logService.writeClientLog(activity,auth.getName());	
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
		return modelAndView;
	}	
	
	/**
	 * Persists the project and both data sources that settingValidation cached, then redirects to
	 * the project page.
	 */
	@GetMapping(value = {"/projects/{id}/setting/update"})
	public ModelAndView settingUpdate(@PathVariable("id") String id) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			// All cached connection checks must still hold, and the URL id must equal the cached
			// training source's project id, so settings cached for one project cannot be saved
			// under another id.
			if(tConnectionResult.getStatus() && eConnectionResult.getStatus() && !tConnectionResult.getFieldNames().isEmpty() && !eConnectionResult.getFieldNames().isEmpty() && !(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(id) && id.equals(tDataSource.getProjectId())){
				modelAndView.setViewName("redirect:/projects/"+id);
				// Cleared first so a permission denial shows no save error.
				modelAndView.addObject("settingUpdateError", false);
				Boolean isAllowToAccess = roleService.onCheckPermission("UPDATE_DATA_SOURCE",auth.getName());
				if(isAllowToAccess){
					// All three saves run even if an earlier one fails, because each status is
					// only combined afterwards.
					Activity.STATUS projectStatus = projectService.updateProject(project,auth.getName());
					Activity.STATUS trainingStatus = dataSourceService.updateDataSource(tDataSource,auth.getName());
					Activity.STATUS evaluationStatus = dataSourceService.updateDataSource(eDataSource,auth.getName());				
					// Example: statuses PASS, PASS, ERROR give isSaved false, so
					// settingUpdateError becomes true and the activity is logged as ERROR.
					Boolean isSaved = projectStatus == Activity.STATUS.PASS && trainingStatus == Activity.STATUS.PASS && evaluationStatus == Activity.STATUS.PASS;
					modelAndView.addObject("settingUpdateError", !isSaved);
					activity.setActivity("isAllowToAccess=true"+ " => "+"projectSettingUpdate"+ " => " +"URL=/projects/"+id+"/setting/update");
					activity.setActivityStatus(isSaved ? Activity.STATUS.PASS : Activity.STATUS.ERROR);
				}else{
					activity.setActivity("isAllowToAccess=false"+ " => "+"projectSettingUpdate"+ " => " +"URL=/projects/"+id+"/setting/update");
					activity.setActivityStatus(Activity.STATUS.FAIL);
				}
			}else{
				modelAndView.setViewName("redirect:/input-error");
				activity.setActivity("authenticated=false"+ " => "+"projectSettingUpdate"+ " => " +"URL=/projects/"+id+"/setting/update");
				activity.setActivityStatus(Activity.STATUS.ERROR);
			}
			logService.writeClientLog(activity,auth.getName());
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
			// An exception during any save also marks the update as failed for the page.
			modelAndView.addObject("settingUpdateError", true);
		}		
		return modelAndView;
	}

	
	/**
	 * Builds the mapping tab and, when a mapping exists, continues the chain to the models tab.
	 * The service returns a map with the row list under "dataSourceIOMappingList" and a flag under
	 * "isMapped".
	 */
	public void innitProjectIOMapping(org.springframework.ui.Model model,ModelAndView modelAndView ,String id){	
		try {
			HashMap<String,Object> dataSourceIOMapping=ioMappingService.getDataSourceIOMapping(id);	
			this.projectIOMapping=(List<DataSourceIOMapping>) dataSourceIOMapping.get("dataSourceIOMappingList");
			List<DataSourceIOMappingExtend> projectInputMappingExtend = new ArrayList();
			List<DataSourceIOMappingExtend> projectOutputMappingExtend = new ArrayList();
			Integer countInput=0;
			Integer countOutput=0;
			Boolean isClass=false;
			// Each mapping row becomes two view rows with the same key, type and index: one in the
			// input list, checked when the type ends with "I", and one in the output list, checked
			// when it ends with "O". A null type leaves both unchecked and is not counted.
			for(int i=0;i<projectIOMapping.size();i++){
				DataSourceIOMapping io=projectIOMapping.get(i);
				DataSourceIOMappingExtend input=new DataSourceIOMappingExtend();
				DataSourceIOMappingExtend output=new DataSourceIOMappingExtend();
				input.setDataSourceId(io.getDataSourceId());
				input.setDataType(io.getDataType());
				input.setKey(io.getKey());
				input.setType(io.getType());
				input.setKeyIndex(io.getKeyIndex());
				Boolean inputStatus=false;
				if(io.getType()!=null){
					inputStatus=io.getType().endsWith("I");
					if(io.getType().endsWith("I")){countInput++;};
				}				
				input.setStatus(inputStatus);
				projectInputMappingExtend.add(input);	
				
				output.setDataSourceId(io.getDataSourceId());
				output.setDataType(io.getDataType());
				output.setKey(io.getKey());
				output.setType(io.getType());
				output.setKeyIndex(io.getKeyIndex());
				Boolean outputStatus=false;
				if(io.getType()!=null){
					outputStatus=io.getType().endsWith("O");
					if(io.getType().endsWith("O")){countOutput++;};
				}	
				// The key is compared case-insensitively, so "Class" or "CLASS" also counts; a
				// null key throws and is logged, and the tab then stays empty.
				if(io.getKey().toLowerCase().equals("class")){isClass=true;}
				output.setStatus(outputStatus);
				projectOutputMappingExtend.add(output);							
			}
			// Nothing mapped yet: every column except "class" defaults to input, "class" to output
			if(countInput==0 && countOutput==0 && isClass){
				// Example: untyped keys age, amount and Class give checked inputs age and amount
				// and the single checked output Class.
				for(int i=0;i<projectInputMappingExtend.size();i++){
					if(!projectInputMappingExtend.get(i).getKey().toLowerCase().equals("class")){projectInputMappingExtend.get(i).setStatus(true);}
				}
				for(int i=0;i<projectOutputMappingExtend.size();i++){
					if(projectOutputMappingExtend.get(i).getKey().toLowerCase().equals("class")){projectOutputMappingExtend.get(i).setStatus(true);}
				}
			}
			ProjectIOMappingModel projectIOMappingList = new ProjectIOMappingModel();
			projectIOMappingList.setDataSourceInputMappingList(projectInputMappingExtend);
			projectIOMappingList.setDataSourceOutputMappingList(projectOutputMappingExtend);
			model.addAttribute("projectIOMappingList", projectIOMappingList);
			// Compared as an object, so only a Boolean true flag loads the models tab and
			// everything after it; a missing flag throws and is logged.
			if(dataSourceIOMapping.get("isMapped").equals(true)){
				model.addAttribute("modelsTab", dataSourceIOMapping.get("isMapped"));
				innitModels(model,modelAndView,id);
			}
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
	}
	

	/**
	 * Saves the posted input/output mapping after validation and a permission check, then
	 * redirects to the project page.
	 */
	@PostMapping(value={"/projects/{id}/mapping/update"})
	public ModelAndView projectIOMapping(@ModelAttribute("projectIOMappingList") ProjectIOMappingModel projectIOMappingList,BindingResult bindingResult,org.springframework.ui.Model model,@PathVariable("id") String id) {
		try {
			// Validation runs before the authentication check, so the error flag is recorded even
			// for requests later sent to input-error.
			ioMappingValidator.validate(projectIOMappingList, bindingResult);
			modelAndView.addObject("ioMappingError", bindingResult.hasErrors());
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			if(!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(id) && injectionValidator.isValidInjection(projectIOMappingList)){
				modelAndView.setViewName("redirect:/projects/"+id);
				Boolean isAllowToAccess = roleService.onCheckPermission("UPDATE_MAPPING",auth.getName());	
				// The FAIL log entry covers both a missing UPDATE_MAPPING permission and
				// validation errors.
				if(isAllowToAccess && !bindingResult.hasErrors()){
					Activity.STATUS status = ioMappingService.updateDataSourceIOMapping(projectIOMappingList,id);
					activity.setActivity("isAllowToAccess=true"+ " => "+"updateIOMapping"+ " => " +"URL=/projects/"+id+"/mapping/update");
					activity.setActivityStatus(status);
				}else{
					activity.setActivity("isAllowToAccess=false"+ " => "+"updateIOMapping"+ " => " +"URL=/projects/"+id+"/mapping/update");
					activity.setActivityStatus(Activity.STATUS.FAIL);
				}
			}else{
				modelAndView.setViewName("redirect:/input-error");
				activity.setActivity("authenticated=false"+ " => "+"updateIOMapping"+ " => " +"URL=/projects/"+id+"/mapping/update");
				activity.setActivityStatus(Activity.STATUS.ERROR);
			}
			logService.writeClientLog(activity,auth.getName());	
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
		return modelAndView;
	}
	/**
	 * Fills the models tab with the project's available models and the configured upload location
	 * and endpoint, and continues to training only when at least one model exists.
	 */
	public void innitModels(org.springframework.ui.Model model,ModelAndView modelAndView ,String id){
		try {
			List<Model> models = modelService.getAvailableModels(id);
			trainingModel.setModels(models);
			// Uploaded files are cleared on every page build, so a previous upload is never
			// resubmitted with the form.
			trainingModel.setFiles(new MultipartFile[] {});
			model.addAttribute("trainingModel", trainingModel);
			Map<String, String>  configuration = Application.getApplicationConfiguration();
			// The project id and a slash are appended to the configured path; for example, a base
			// of "/files/" and id "p1" give "/files/p1/".
			model.addAttribute("CUSTOM_FILE_PATH", configuration.get("CUSTOM_FILE_PATH")+id+"/");
			model.addAttribute("CUSTOM_MODEL_API_URL", configuration.get("CUSTOM_MODEL_API_URL"));
			model.addAttribute("CUSTOM_MODEL_TYPE", "CUSTOM");
			if(!models.isEmpty()){
				model.addAttribute("trainingTab", true);
				innitTraining(model,modelAndView,id);
			}
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
	}
	/**
	 * Saves the posted models together with their uploaded files, after validation and the
	 * UPDATE_MODELS permission check.
	 */
	@PostMapping(value={"/projects/{id}/models/update"})
	public ModelAndView updateModels(@ModelAttribute("trainingModel") TrainingModel trainingModel,BindingResult bindingResult
				,org.springframework.ui.Model model,@PathVariable("id") String id) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			projectModelsValidator.validate(trainingModel, bindingResult);
			modelAndView.addObject("trainingModelError", bindingResult.hasErrors());
			if(!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(id)){
				modelAndView.setViewName("redirect:/projects/"+id);
				Boolean isAllowToAccess = roleService.onCheckPermission("UPDATE_MODELS",auth.getName());
				if(isAllowToAccess && !bindingResult.hasErrors()){
					Activity.STATUS status = modelService.updateModels(trainingModel.getModels(), trainingModel.getFiles());	
					// The error flag is recomputed from the save status, so any status other than
					// PASS shows as an error even when validation passed.
					modelAndView.addObject("trainingModelError", status != Activity.STATUS.PASS);
					// Only the model list is copied into the session object; the uploaded files
					// are not kept.
					this.trainingModel.setModels(trainingModel.getModels());
					model.addAttribute("trainingModel", this.trainingModel);
					activity.setActivity("isAllowToAccess=true"+ " => "+"updateModels"+ " => " +"URL=/projects/"+id+"/models/update");
					activity.setActivityStatus(status);
				}else{
					activity.setActivity("isAllowToAccess=false"+ " => "+"updateModels"+ " => " +"URL=/projects/"+id+"/models/update");
					activity.setActivityStatus(Activity.STATUS.FAIL);
				}
			}else{
				modelAndView.setViewName("redirect:/input-error");
				activity.setActivity("authenticated=false"+ " => "+"updateModels"+ " => " +"URL=/projects/"+id+"/models/update");
				activity.setActivityStatus(Activity.STATUS.ERROR);
			}	
			logService.writeClientLog(activity,auth.getName());
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
		return modelAndView;
	}
	
	/**
	 * Reloads the model list, then fills the training query form and the evaluation forms, in that
	 * order.
	 */
	public void innitTraining(org.springframework.ui.Model model,ModelAndView modelAndView ,String id){
		try {
			List<Model> models = modelService.getAvailableModels(id);
			trainingModel.setModels(models);
			model.addAttribute("trainingModel", trainingModel);
			innitTrainingQuery(model,id);
			innitEvaluating(model,modelAndView,id);
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
	}
	/**
	 * Trains and saves every model of the project in this request, then redirects to the project
	 * page.
	 */
	@PostMapping(value={"/projects/{id}/models/train"})
	public ModelAndView trainModels(@PathVariable("id") String id) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			if(!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(id)){
				Boolean isAllowToAccess = roleService.onCheckPermission("TRAIN_MODELS",auth.getName());
				if(isAllowToAccess){
					// The activity is recorded as PASS once this call returns; if it throws, the
					// catch below skips both the log entry and the redirect.
					traningService.trainAndSaveAllModels(id);
					activity.setActivity("isAllowToAccess=true"+ " => "+"trainModels"+ " => " +"URL=/projects/"+id+"/models/train");
					activity.setActivityStatus(Activity.STATUS.PASS);
					// On permission denial no view name is set, so the view chosen by the previous
					// request is returned.
					modelAndView.setViewName("redirect:/projects/"+id);
				}else{
					activity.setActivity("isAllowToAccess=false"+ " => "+"trainModels"+ " => " +"URL=/projects/"+id+"/models/train");
					activity.setActivityStatus(Activity.STATUS.FAIL);
				}	
			}else{
				modelAndView.setViewName("redirect:/input-error");
				activity.setActivity("authenticated=false"+ " => "+"trainModels"+ " => " +"URL=/projects/"+id+"/models/train");
				activity.setActivityStatus(Activity.STATUS.ERROR);
			}	
			logService.writeClientLog(activity,auth.getName());
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
		return modelAndView;
	}
	
	/**
	 * Shows one model's page, requiring the VIEW_MODEL permission.
	 */
	@GetMapping(value = {"/models/{id}"})
	public ModelAndView viewModel(@PathVariable("id") String id,org.springframework.ui.Model model) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			// Default result for a model that cannot be shown; it stays when the model id is empty
			// or permission is denied.
			modelAndView.setViewName("redirect:/error");
			if(!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(id)){
				Model viewModel = modelService.getModel(id);	
				// A model with an empty id counts as not found; that path sets no new activity
				// text before the log write.
				if(!viewModel.getId().isEmpty()){									
					Boolean isAllowToAccess = roleService.onCheckPermission("VIEW_MODEL",auth.getName());
					if(isAllowToAccess){
						model.addAttribute("model", viewModel);
						activity.setActivity("isAllowToAccess=true"+ " => "+"viewModels"+ " => " +"URL=/models/"+id);
						activity.setActivityStatus(Activity.STATUS.PASS);						
						modelAndView.setViewName("project-model");
					}else{
						activity.setActivity("isAllowToAccess=false"+ " => "+"viewModels"+ " => " +"URL=/models/"+id);
						activity.setActivityStatus(Activity.STATUS.FAIL);
					}
				}
			}else{
				modelAndView.setViewName("redirect:/input-error");
				activity.setActivity("authenticated=false"+ " => "+"viewModels"+ " => " +"URL=/models/"+id);
				activity.setActivityStatus(Activity.STATUS.ERROR);
			}	
			logService.writeClientLog(activity,auth.getName());
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
		return modelAndView;
	}
	
	
	/**
	 * Shows the report of all available models for the project, requiring the REPORT_MODELS
	 * permission.
	 */
	@GetMapping(value = {"/projects/{id}/models/report"})
	public ModelAndView reportModels(@PathVariable("id") String id,org.springframework.ui.Model model) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			modelAndView.setViewName("redirect:/error");
			if(!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(id)){
				Boolean isAllowToAccess = roleService.onCheckPermission("REPORT_MODELS",auth.getName());
				if(isAllowToAccess){
					List<Model> models = modelService.getAvailableModels(id);
					// A null list leaves the error redirect in place while the activity is still
					// logged as PASS.
					if(models!=null){
						model.addAttribute("modelsReport", models);
						modelAndView.setViewName("project-models-report");
					}
					activity.setActivity("isAllowToAccess=true"+ " => "+"viewModelsReport"+ " => " +"URL=/projects/"+id+"/models/report");
					activity.setActivityStatus(Activity.STATUS.PASS);						
					
				}else{
					activity.setActivity("isAllowToAccess=false"+ " => "+"viewModelsReport"+ " => " +"URL=/projects/"+id+"/models/report");
					activity.setActivityStatus(Activity.STATUS.FAIL);
				}
			}else{
				modelAndView.setViewName("redirect:/input-error");
				activity.setActivity("authenticated=false"+ " => "+"viewModelsReport"+ " => " +"URL=/projects/"+id+"/models/report");
				activity.setActivityStatus(Activity.STATUS.ERROR);
			}	
			logService.writeClientLog(activity,auth.getName());
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
		return modelAndView;
	}
	
	/**
	 * Keeps the last training query and its result across the redirect, but starts a fresh form
	 * when no query was run yet or another project was opened; the error flag is cleared only on
	 * that reset.
	 */
	private void innitTrainingQuery(org.springframework.ui.Model model,String id){
		try {
			if(queryTrainingForm.getQueryString()==null || !projectId.equals(id)){
				queryTrainingForm = new QueryModel();
				modelAndView.addObject("queryTrainingInputsError", false);
			}
			model.addAttribute("projectTrainingQueryForm", queryTrainingForm);
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}	
	}
	/**
	 * Runs a query against the project's training table and caches its result for the page shown
	 * after the redirect.
	 */
	@PostMapping(value={"/projects/{id}/training/query"})
	public ModelAndView trainingquery(@ModelAttribute("projectTrainingQueryForm") QueryModel projectTrainingQueryForm,BindingResult bindingResult,org.springframework.ui.Model model,@PathVariable("id") String id ) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			DataSource trainingDataSource = dataSourceService.getDataSourceByProjectId("TRAINING",id);
			// The validator receives the form and the training table name together, keyed
			// "queryModel" and "tableName".
			Map<String, Object> queryObject=new HashMap();
			queryObject.put("queryModel",projectTrainingQueryForm);
			queryObject.put("tableName", trainingDataSource.getDbTableName());
			queryInputsValidator.validate(queryObject, bindingResult);	
			// The query text is cached before any check so the user sees it again even when it is
			// rejected.
			this.queryTrainingForm.setQueryString(projectTrainingQueryForm.getQueryString());
			modelAndView.addObject("queryTrainingInputsError", bindingResult.hasErrors());
			if(!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(id)){
				modelAndView.setViewName("redirect:/projects/"+id);
				// Training queries use the TEST_EVALUATION permission, the same one the evaluation
				// query checks.
				Boolean isAllowToAccess = roleService.onCheckPermission("TEST_EVALUATION",auth.getName());
				if(isAllowToAccess && !bindingResult.hasErrors()){
					QueryModel projectTrainingQueryFormResult = queryService.queryTraining(projectTrainingQueryForm.getQueryString(), id);		
					this.queryTrainingForm.setQueryColumnNames(projectTrainingQueryFormResult.getQueryColumnNames());
					this.queryTrainingForm.setQueryTableRows(projectTrainingQueryFormResult.getQueryTableRows());
					this.queryTrainingForm.setQueryResultSet(projectTrainingQueryFormResult.getQueryResultSet());
					this.queryTrainingForm.setQueryError(projectTrainingQueryFormResult.getQueryError());
					model.addAttribute("projectTrainingQueryForm", queryTrainingForm);
					// Recording this id lets innitTrainingQuery recognise the same project on the
					// next page load and keep these results.
					this.projectId=id;
					activity.setActivity("isAllowToAccess=true"+ " => "+"trainingquery"+ " => " +"URL=/projects/"+id+"/training/query");
					activity.setActivityStatus(Activity.STATUS.PASS);	
				}else{
					activity.setActivity("isAllowToAccess=false"+ " => "+"trainingquery"+ " => " +"URL=/projects/"+id+"/training/query");
					activity.setActivityStatus(Activity.STATUS.FAIL);
				}
			}else{
				modelAndView.setViewName("redirect:/input-error");
				activity.setActivity("authenticated=false"+ " => "+"trainingquery"+ " => " +"URL=/projects/"+id+"/training/query");
				activity.setActivityStatus(Activity.STATUS.ERROR);
			}	
			logService.writeClientLog(activity,auth.getName());
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
		return modelAndView;
	}
	
	/**
	 * Shows the evaluation tab only when a selected model exists, but fills all evaluation forms
	 * whenever the project has models.
	 */
	private void innitEvaluating(org.springframework.ui.Model model,ModelAndView modelAndView ,String id){
		model.addAttribute("evaludationTab", false);
		try {
			// Relies on innitTraining having just stored the current model list in trainingModel.
			if(trainingModel.getModels().size()>0){				
				Model selectedModel = modelService.getSelectedModel(id);
				if(selectedModel!=null){					
					model.addAttribute("evaludationTab", true);
				}
				innitEvaluatingChoose(model,id);
				// The selected model, possibly null, is passed on so the test form can show it.
				innitEvaluatingTest(selectedModel,model,id);
				innitEvaluatingManual(model,id);
				innitEvaluatingView(model,id);
				innitEvaluatingQuery(model,id);
			}
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
	}
	/**
	 * The choice form is bound to the same trainingModel object as the models tab.
	 */
	private void innitEvaluatingChoose(org.springframework.ui.Model model,String id){
		try {
			model.addAttribute("projectEvaluationChooseForm", trainingModel);
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
	}
	/**
	 * Saves which models are chosen, after validation and the UPDATE_MODELS permission check, and
	 * updates the cached model list to match.
	 */
	@PostMapping(value={"/projects/{id}/models/choose"})
	public ModelAndView evaluationchoose(@ModelAttribute("projectEvaluationChooseForm") TrainingModel projectEvaluationChooseForm,BindingResult bindingResult,org.springframework.ui.Model model,@PathVariable("id") String id) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			projectChoosenModelValidator.validate(projectEvaluationChooseForm, bindingResult);
			modelAndView.addObject("choosenTrainingModelError", bindingResult.hasErrors());
			if(!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(id)){
				modelAndView.setViewName("redirect:/projects/"+id);
				Boolean isAllowToAccess = roleService.onCheckPermission("UPDATE_MODELS",auth.getName());	
				if(isAllowToAccess && !bindingResult.hasErrors()){
					modelService.updateChossenModels(projectEvaluationChooseForm.getModels());
					trainingModel.setModels(projectEvaluationChooseForm.getModels());
					model.addAttribute("projectEvaluationChooseForm", trainingModel);
					activity.setActivity("isAllowToAccess=true"+ " => "+"evaluationchoose"+ " => " +"URL=/projects/"+id+"/models/choose");
					activity.setActivityStatus(Activity.STATUS.PASS);
				}else{
					activity.setActivity("isAllowToAccess=false"+ " => "+"evaluationchoose"+ " => " +"URL=/projects/"+id+"/models/choose");
					activity.setActivityStatus(Activity.STATUS.FAIL);
				}
			}else{
				modelAndView.setViewName("redirect:/input-error");
				activity.setActivity("authenticated=false"+ " => "+"evaluationchoose"+ " => " +"URL=/projects/"+id+"/models/choose");
				activity.setActivityStatus(Activity.STATUS.ERROR);
			}
			logService.writeClientLog(activity,auth.getName());
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
		return modelAndView;
	}
	
	/**
	 * Builds the single-record test form with one empty value per input column, rebuilding it only
	 * on first use or after a project switch.
	 */
	private void innitEvaluatingTest(Model selectedModel,org.springframework.ui.Model model,String id){
		try {
			model.addAttribute("selectedModel", selectedModel);
			if(projectEvaluationForm.getKeyValueInputs()==null || !projectId.equals(id)){
				List<DataSourceIOMapping> inputMappings = ioMappingService.getInputMappings(id);
				List<KeyValueModel> keyValueInputs = new ArrayList();
				// Example: input mappings age and amount give two rows with keys age and amount
				// and no values.
				for(int i=0;i<inputMappings.size();i++){
					KeyValueModel keyValueInput = new KeyValueModel();
					keyValueInput.setKey(inputMappings.get(i).getKey());
					keyValueInputs.add(keyValueInput);
				}
				this.projectEvaluationForm.setKeyValueInputs(keyValueInputs);
			}
			model.addAttribute("projectEvaluationTestForm", projectEvaluationForm);
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
	}
	/**
	 * Evaluates one record built from the posted key-value inputs and caches the outcome for the
	 * page shown after the redirect.
	 */
	@PostMapping(value={"/projects/{id}/evaluation/test"})
	public ModelAndView  evaluationtest(@ModelAttribute("projectEvaluationTestForm") ProjectEvaluationModel projectEvaluationTestForm,BindingResult bindingResult,org.springframework.ui.Model model,@PathVariable("id") String id) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			keyValueInputsValidator.validate(projectEvaluationTestForm, bindingResult);
			// Inputs are cached before any check, so the entered values stay visible even when
			// validation fails.
			this.projectEvaluationForm.setKeyValueInputs(projectEvaluationTestForm.getKeyValueInputs());
			modelAndView.addObject("keyValueInputsError", bindingResult.hasErrors());
			if(!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(projectEvaluationTestForm) && injectionValidator.isValidInjection(id)){
				modelAndView.setViewName("redirect:/projects/"+id);
				Boolean isAllowToAccess = roleService.onCheckPermission("TEST_EVALUATION",auth.getName());
				if(isAllowToAccess && !bindingResult.hasErrors()){
					ProjectEvaluationModel projectEvaluationTestFormResult = evaluationService.testEvaluation(projectEvaluationTestForm.getKeyValueInputs(),id,auth.getName());
					// Only the result fields are copied, leaving the cached inputs and the manual
					// and view results untouched.
					this.projectEvaluationForm.setTestFraudOrNotKey(projectEvaluationTestFormResult.getTestFraudOrNotKey());
					this.projectEvaluationForm.setTestFraudOrNotValue(projectEvaluationTestFormResult.getTestFraudOrNotValue());
					this.projectEvaluationForm.setTestMatchingRule(projectEvaluationTestFormResult.getTestMatchingRule());
					this.projectEvaluationForm.setTestProbability(projectEvaluationTestFormResult.getTestProbability());
					this.projectEvaluationForm.setTestTime(projectEvaluationTestFormResult.getTestTime());
					model.addAttribute("projectEvaluationTestForm", projectEvaluationForm);
					this.projectId=id;
					activity.setActivity("isAllowToAccess=true"+ " => "+"evaluationtest"+ " => " +"URL=/projects/"+id+"/evaluation/test");
					activity.setActivityStatus(Activity.STATUS.PASS);
				}else{
					activity.setActivity("isAllowToAccess=false"+ " => "+"evaluationtest"+ " => " +"URL=/projects/"+id+"/evaluation/test");
					activity.setActivityStatus(Activity.STATUS.FAIL);
				}
			}else{
				modelAndView.setViewName("redirect:/input-error");
				activity.setActivity("authenticated=false"+ " => "+"evaluationtest"+ " => " +"URL=/projects/"+id+"/evaluation/test");
				activity.setActivityStatus(Activity.STATUS.ERROR);
			}
			logService.writeClientLog(activity,auth.getName());
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
		return modelAndView;
	}
	
	/**
	 * Gives the manual evaluation form an empty result list on first use or after a project
	 * switch, and otherwise keeps the last results.
	 */
	private void innitEvaluatingManual(org.springframework.ui.Model model,String id){
		try {
			List<EvaluationResultExtend> manualEvaluationResultList = new ArrayList();
			if(projectEvaluationForm.getManualEvaluationResultList()==null || !projectId.equals(id)){
				this.projectEvaluationForm.setManualEvaluationResultList(manualEvaluationResultList);
			}
			model.addAttribute("projectEvaluationManualForm", projectEvaluationForm);
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
	}
	/**
	 * Runs manual evaluation for the posted lower and upper boundaries, requiring the
	 * MANUAL_EVALUATION permission.
	 */
	@PostMapping(value={"/projects/{id}/evaluation/manual"})
	public ModelAndView evaluationmanual(@ModelAttribute("projectEvaluationManualForm") ProjectEvaluationModel projectEvaluationManualForm,BindingResult bindingResult,org.springframework.ui.Model model,@PathVariable("id") String id) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			boudariesValidator.validate(projectEvaluationManualForm, bindingResult);
			// Boundaries are cached before validation so the form shows them again either way.
			this.projectEvaluationForm.setLowerBoundary(projectEvaluationManualForm.getLowerBoundary());
			this.projectEvaluationForm.setUpperBoundary(projectEvaluationManualForm.getUpperBoundary());
			modelAndView.addObject("boundariesError", bindingResult.hasErrors());
			if(!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(projectEvaluationManualForm) && injectionValidator.isValidInjection(id)){
				modelAndView.setViewName("redirect:/projects/"+id);
				Boolean isAllowToAccess = roleService.onCheckPermission("MANUAL_EVALUATION",auth.getName());
				if(isAllowToAccess && !bindingResult.hasErrors()){
					ProjectEvaluationModel manualEvaluationResult = evaluationService.manualEvaluation(projectEvaluationManualForm.getLowerBoundary(),projectEvaluationManualForm.getUpperBoundary(),id,auth.getName());		
					this.projectEvaluationForm.setManualEvaluationResultList(manualEvaluationResult.getManualEvaluationResultList());
					this.projectEvaluationForm.setManualEvaluationResultHeader(manualEvaluationResult.getManualEvaluationResultHeader());
					this.projectId=id;
					activity.setActivity("isAllowPermission=true"+ " => "+"evaluationmanual"+ " => " +"URL=/projects/"+id+"/evaluation/manual");
					activity.setActivityStatus(Activity.STATUS.PASS);
				}else{
					activity.setActivity("isAllowPermission=false"+ " => "+"evaluationmanual"+ " => " +"URL=/projects/"+id+"/evaluation/manual");
					activity.setActivityStatus(Activity.STATUS.FAIL);
				}
			}else{
				modelAndView.setViewName("redirect:/input-error");
				activity.setActivity("authenticated=false"+ " => "+"evaluationmanual"+ " => " +"URL=/projects/"+id+"/evaluation/manual");
				activity.setActivityStatus(Activity.STATUS.ERROR);
			}
			logService.writeClientLog(activity,auth.getName());
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
		return modelAndView;
	}
	
	/**
	 * Clears the cached data view, its result set and its paging fields only when another project
	 * is opened; unlike the other forms, it is not reset just because a field is null.
	 */
	private void innitEvaluatingView(org.springframework.ui.Model model,String projectBindingId){
		try {			
			if(!projectId.equals(projectBindingId)){
				List<String> viewEvaludationTableNames = new ArrayList();
				List<List<String>> viewEvaludationTableRows = new ArrayList();
				this.projectEvaluationForm.setViewEvaludationTableNames(viewEvaludationTableNames);
				this.projectEvaluationForm.setViewEvaludationTableRows(viewEvaludationTableRows);
				this.projectEvaluationForm.setResultSet(null);
				this.projectEvaluationForm.setNumberOfRecords(null);
				this.projectEvaluationForm.setNumberOfSkipRecords(null);
				this.projectEvaluationForm.setIsDescendant(null);
			}
			model.addAttribute("projectEvaluationViewForm", projectEvaluationForm);
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
	}
	/**
	 * Loads a page of evaluation data using the posted record count, skip count, sort order and
	 * not-evaluated-only filter.
	 */
	@PostMapping(value={"/projects/{id}/evaluation/view"})
	public ModelAndView evaluationview(@ModelAttribute("projectEvaluationViewForm") ProjectEvaluationModel projectEvaluationViewForm,BindingResult bindingResult,org.springframework.ui.Model model,@PathVariable("id") String id) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			viewEvaluationValidator.validate(projectEvaluationViewForm, bindingResult);
			// The paging inputs are cached before validation; the not-evaluated-only filter is
			// passed to the service but not cached.
			this.projectEvaluationForm.setNumberOfRecords(projectEvaluationViewForm.getNumberOfRecords());
			this.projectEvaluationForm.setNumberOfSkipRecords(projectEvaluationViewForm.getNumberOfSkipRecords());
			this.projectEvaluationForm.setIsDescendant(projectEvaluationViewForm.getIsDescendant());
			// These flags go on the request Model rather than on the shared modelAndView used by
			// the other handlers.
			model.addAttribute("viewEvaluationError", bindingResult.hasErrors());
			model.addAttribute("exportEvaluationError", false);
			if(!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(projectEvaluationViewForm) && injectionValidator.isValidInjection(id)){
				modelAndView.setViewName("redirect:/projects/"+id);
				Boolean isAllowToAccess = roleService.onCheckPermission("VIEW_DATA_SUBSET",auth.getName());
				if(isAllowToAccess && !bindingResult.hasErrors()){
					ProjectEvaluationModel result = evaluationService.viewEvaluation(projectEvaluationViewForm.getNumberOfRecords(),
																					 projectEvaluationViewForm.getNumberOfSkipRecords(),
																					 projectEvaluationViewForm.getIsDescendant(),
																					 projectEvaluationViewForm.getIsNotEvaluatedOnly(),
																					 id);
					this.projectEvaluationForm.setViewEvaludationTableNames(result.getViewEvaludationTableNames());
					this.projectEvaluationForm.setViewEvaludationTableRows(result.getViewEvaludationTableRows());
					this.projectEvaluationForm.setResultSet(result.getResultSet());
					this.projectId=id;
					activity.setActivity("isAllowPermission=true"+ " => "+"evaluationview"+ " => " +"URL=/projects/"+id+"/evaluation/view");
					activity.setActivityStatus(Activity.STATUS.PASS);
				}else{
					activity.setActivity("isAllowPermission=false"+ " => "+"evaluationview"+ " => " +"URL=/projects/"+id+"/evaluation/view");
					activity.setActivityStatus(Activity.STATUS.FAIL);
				}
			}else{
				modelAndView.setViewName("redirect:/input-error");
				activity.setActivity("authenticated=false"+ " => "+"evaluationview"+ " => " +"URL=/projects/"+id+"/evaluation/view");
				activity.setActivityStatus(Activity.STATUS.ERROR);
			}
			logService.writeClientLog(activity,auth.getName());
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
		return modelAndView;
	}
	
	/**
	 * Same rule as innitTrainingQuery, applied to the evaluation query form and its error flag.
	 */
	private void innitEvaluatingQuery(org.springframework.ui.Model model,String id){
		try {
			if(queryEvaluationForm.getQueryString()==null  || !projectId.equals(id)){
				queryEvaluationForm = new QueryModel();
				modelAndView.addObject("queryInputsError", false);
			}
			model.addAttribute("projectEvaluationQueryForm", queryEvaluationForm);
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}	
	}
	/**
	 * Runs a query against the project's evaluation table, checked with that table's name, and
	 * caches the result the same way as trainingquery.
	 */
	@PostMapping(value={"/projects/{id}/evaluation/query"})
	public ModelAndView evaluationquery(@ModelAttribute("projectEvaluationQueryForm") QueryModel projectEvaluationQueryForm,BindingResult bindingResult,org.springframework.ui.Model model,@PathVariable("id") String id ) {
		try {
			Authentication auth = SecurityContextHolder.getContext().getAuthentication();
			DataSource evaluationDataSource = dataSourceService.getDataSourceByProjectId("EVALUATION",id);
			Map<String, Object> queryObject=new HashMap();
			queryObject.put("queryModel",projectEvaluationQueryForm);
			queryObject.put("tableName", evaluationDataSource.getDbTableName());
			queryInputsValidator.validate(queryObject, bindingResult);	
			this.queryEvaluationForm.setQueryString(projectEvaluationQueryForm.getQueryString());
			modelAndView.addObject("queryInputsError", bindingResult.hasErrors());
			if(!(auth instanceof AnonymousAuthenticationToken) && injectionValidator.isValidInjection(id)){
				modelAndView.setViewName("redirect:/projects/"+id);
				Boolean isAllowToAccess = roleService.onCheckPermission("TEST_EVALUATION",auth.getName());
				if(isAllowToAccess && !bindingResult.hasErrors()){
					QueryModel projectEvaluationQueryFormResult = queryService.queryEvaluation(projectEvaluationQueryForm.getQueryString(), id);		
					this.queryEvaluationForm.setQueryColumnNames(projectEvaluationQueryFormResult.getQueryColumnNames());
					this.queryEvaluationForm.setQueryTableRows(projectEvaluationQueryFormResult.getQueryTableRows());
					this.queryEvaluationForm.setQueryResultSet(projectEvaluationQueryFormResult.getQueryResultSet());
					this.queryEvaluationForm.setQueryError(projectEvaluationQueryFormResult.getQueryError());
					model.addAttribute("projectEvaluationQueryForm", queryEvaluationForm);
					// Recording this id lets innitEvaluatingQuery keep these results on the next
					// page load.
					this.projectId=id;
					activity.setActivity("isAllowToAccess=true"+ " => "+"evaluationquery"+ " => " +"URL=/projects/"+id+"/evaluation/query");
					activity.setActivityStatus(Activity.STATUS.PASS);	
				}else{
					activity.setActivity("isAllowToAccess=false"+ " => "+"evaluationquery"+ " => " +"URL=/projects/"+id+"/evaluation/query");
					activity.setActivityStatus(Activity.STATUS.FAIL);
				}	
			}else{
				modelAndView.setViewName("redirect:/input-error");
				activity.setActivity("authenticated=false"+ " => "+"evaluationquery"+ " => " +"URL=/projects/"+id+"/evaluation/query");
				activity.setActivityStatus(Activity.STATUS.ERROR);
			}	
			logService.writeClientLog(activity,auth.getName());	
		}catch(Exception e){
			logger.error(Log.getAllStackTraces(e));
		}		
		return modelAndView;
	}

}
