package com.galtatec.bridgepay.agent.ui

import androidx.compose.runtime.Composable
import androidx.navigation.NavController
import com.galtatec.bridgepay.agent.AgentViewModel

// PLACEHOLDER (h-super replaces this file)
@Composable fun SuperDashboardScreen(vm: AgentViewModel, nav: NavController) {}
@Composable fun SubAgentsScreen(vm: AgentViewModel, nav: NavController) {}
@Composable fun OverridesScreen(vm: AgentViewModel, nav: NavController) {}
@Composable fun BuyBulkScreen(vm: AgentViewModel, nav: NavController) {}
@Composable fun RecruitScreen(vm: AgentViewModel, nav: NavController) {}
